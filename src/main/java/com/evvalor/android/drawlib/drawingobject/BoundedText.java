package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.evvalor.utilities.XLog;

import java.io.IOException;
import java.io.ObjectInputStream;

public class BoundedText extends Rectangle {

  private static final long serialVersionUID = 8964599384079449089L;

  protected transient TextPaint mTextPaint = new TextPaint();

  protected transient Paint mBackgroundPaint;

  public BoundedText() {
    super();

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mBackgroundPaint.setColor(Color.WHITE);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    mTextPaint = new TextPaint();
    mBackgroundPaint = new Paint();
    mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mBackgroundPaint.setColor(Color.WHITE);
  }

  /**
   * The font grows from 5 in steps of 5 until the layout is taller than h, then steps back one.
   * E.g. if 25 fits but 30 overflows, 25 is used. If even 5 overflows, the size becomes 0 and
   * nothing is drawn. If nothing up to 200 overflows, 200 is used.
   */
  private void fitText(Canvas canvas, String s, float x, float y, int w, int h) {
    float fontSize;

    /**
     * TODO: We should consider factoring the multiplier. This should probably be fractional.
     */

    for (fontSize = 5f; fontSize <= 200f; fontSize += 5f) {
      mTextPaint.setTextSize(fontSize);
      Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
      StaticLayout sl = new StaticLayout(s, mTextPaint, w, align, 1.0f, 0.0f, false);
      if (sl.getHeight() > h) {
        fontSize -= 5f;
        break;
      }
    }
    fontSize = Math.min(fontSize, 200f);

    if (fontSize > 0) {
      mTextPaint.setTextSize(fontSize);
      Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
      StaticLayout sl = new StaticLayout(s, mTextPaint, w, align, 1.0f, 0.0f, false);
      float paddingV = h - sl.getHeight();
      // Vertical slack is split per line. A multi-line layout gets it as extra line spacing; a
      // single line is shifted down by half of it.
      paddingV = paddingV / sl.getLineCount();
      float maxLineWidth = 0.0f;
      // centre horizontally by the widest line
      for (int a = 0; a < sl.getLineCount(); a++) {
        float lineWidth = sl.getLineWidth(a);
        if (lineWidth > maxLineWidth) {
          maxLineWidth = lineWidth;
        }
      }
      float paddingH = w - maxLineWidth;

      XLog.x(this, "Extra Horizontal Spacing: %.2f", paddingH);

      float textX = x;

      // HACK: we need to be able to set the alignment options!
      if (paddingH > 0) {
        textX += (paddingH / 2);
      }

      float textY = y;

      if (paddingV > 0) {
        if (sl.getLineCount() > 1) {
          // Draw multiline text
          sl = new StaticLayout(s, mTextPaint, w, align, 1.0f, paddingV, false);
        } else {
          // Draw single line of text
          textY += (paddingV / 2);
        }
      }
      canvas.save();
      canvas.translate(textX, textY);
      sl.draw(canvas);
      canvas.restore();
    }
  }

  protected void drawText(Canvas canvas, RectF r) {
    // TODO: figure out whether we should be updating color every time
    mTextPaint.setColor(mPaint.getColor());
    mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    // Text is inset by twice the stroke width on every side. E.g. stroke 3 gives an inset of 6, so
    // a 100-wide rect leaves 88.
    float strokeW = mPaint.getStrokeWidth() * 2;
    float w = Math.abs(r.width());
    float h = Math.abs(r.height());
    w -= (2 * strokeW);
    h -= (2 * strokeW);
    int maxWidth = (int) w;
    int maxHeight = (int) h;

    // Taking the minimum handles rectangles dragged in any direction.
    float x = Math.min(r.left, r.right);
    x += strokeW;
    float y = Math.min(r.top, r.bottom);
    y += strokeW;

    // TODO: this string should be a constant
    String myString = getInfo().getProperty("DrawingObjectInfoText");

    if ((myString != null) && (maxWidth > 0) && (maxHeight > 0)) {
      // scale the font size to fit the rectangle.
      fitText(canvas, myString, x, y, maxWidth, maxHeight);
    }
  }

  @Override
  public void drawScaled(Canvas canvas, DrawingObject previous, int width, int height,
      long currentTimeStamp) {

    RectF r;
    r = getScaledEndPointRect(currentTimeStamp, width, height);

    // Drawing order is background fill, then the outline from the superclass, then the text on
    // top.
    myDrawRect(canvas, r, mBackgroundPaint);

    super.drawScaled(canvas, previous, width, height, currentTimeStamp);

    drawText(canvas, r);
  }

  public void setText(String text) {
    getInfo().put("DrawingObjectInfoText", text);
  }
}
