/*
 * Draws a rectangle with a white filled background and text from the info property
 * "DrawingObjectInfoText" fitted inside it. drawScaled fills the box, lets Rectangle draw the
 * outline, then drawText trims a margin and hands the inner box to fitText, which picks the size
 * and centres the lines. The paints are transient and rebuilt after deserialization.
 */
package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;
import java.io.ObjectInputStream;

import com.evvalor.utilities.XLog;

/***
 * A Rectangle with text drawn on the inside.
 */
public class BoundedText extends Rectangle
{
   private static final long serialVersionUID = 8964599384079449089L;
   /**
    * Transient, so they are not serialized and must be recreated in readObject.
    */
   protected transient TextPaint mTextPaint;
   protected transient Paint mBackgroundPaint;

   public BoundedText()
   {
      super();
      mTextPaint = new TextPaint();
      mBackgroundPaint = new Paint();
      mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      mBackgroundPaint.setColor(Color.WHITE);
   }

   /**
    * Rebuilds the paints exactly as the constructor does; without this a deserialized object would
    * have null paints and fail on its first draw.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      mTextPaint = new TextPaint();
      mBackgroundPaint = new Paint();
      mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      mBackgroundPaint.setColor(Color.WHITE);
   }

   /**
    * Draws the text at the largest size, in steps of five, whose layout fits
    * the box height, centred in the box.
    */
   private void fitText(Canvas canvas, String text, float bboxX, float bboxY, int bboxWidth, int bboxHeight)
   {
      final float sizeIncrement = 5;
      float bestFittingTextSize = sizeIncrement;
      float textSize = sizeIncrement;

      // 1. Scan for the largest text size that fits the height
      do
      {
         mTextPaint.setTextSize(textSize);
         StaticLayout textLayout = new StaticLayout(text, mTextPaint, bboxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
         if (textLayout.getHeight() > bboxHeight)
         {
            // For a 100 px box where 45 fits and 50 overflows, this yields 45.
            bestFittingTextSize = textSize - sizeIncrement;
            break;
         }
         textSize += sizeIncrement;
         bestFittingTextSize = textSize;
      }
      while (textSize <= 200);
      bestFittingTextSize = Math.min(bestFittingTextSize, 200);

      // 2. Once the text size is found, lay out and draw.
      if (bestFittingTextSize > 0)
      {
         mTextPaint.setTextSize(bestFittingTextSize);
         StaticLayout textLayout = new StaticLayout(text, mTextPaint, bboxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
         float extraPixelsHeight = bboxHeight - textLayout.getHeight();
         // Spare height is spread per line: 30 spare pixels over 3 lines gives 10 px spacing added
         // to each line in the relayout below.
         float inBetweenLineExtraSpacing = (0.0f + extraPixelsHeight) / (float) textLayout.getLineCount();
         float maxLineWidth = 0;
         for (int i = 0; i < textLayout.getLineCount(); ++i)
         {
            float lineWidth = textLayout.getLineWidth(i);
            if (lineWidth > maxLineWidth)
            {
               maxLineWidth = lineWidth;
            }
         }
         // Half the gap beside the widest line shifts the text right, centring the block
         // horizontally.
         float extraPixelsWidth = bboxWidth - maxLineWidth;
         XLog.x(this, "Extra Horizontal Spacing: %.2f", extraPixelsWidth);
         if (extraPixelsWidth > 0)
         {
            bboxX += extraPixelsWidth / 2.0f;
         }

         // 2.a Custom extra spacing per line
         if (extraPixelsHeight > 0)
         {
            if (textLayout.getLineCount() > 1)
            {
               textLayout = new StaticLayout(text, mTextPaint, bboxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, inBetweenLineExtraSpacing, false);
            }
            else
            { // only one line Vertically center that line
               bboxY += extraPixelsHeight / 2.0f;
            }
         }
         // Translating inside save and restore draws the layout at the box corner without changing
         // the canvas for later drawing.
         canvas.save();
         canvas.translate(bboxX, bboxY);
         textLayout.draw(canvas);
         canvas.restore();
      }

   }

   protected void drawText(Canvas canvas, RectF boundingBox)
   {
      mTextPaint.setColor(mPaint.getColor());
      mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

      // Twice the stroke width on each side: a stroke of 3 gives a margin of 6, so a 100 px wide
      // box leaves 88 px for text.
      float margin = 2 * mPaint.getStrokeWidth();
      float width = Math.abs(boundingBox.width());
      float height = Math.abs(boundingBox.height());

      int textMaxWidth = (int) (width - margin * 2);
      int textMaxHeight = (int) (height - margin * 2);
      // Determine how much the text is supposed to be shifted later on
      float xOffset = Math.min(boundingBox.left, boundingBox.right) + margin;
      float yOffset = Math.min(boundingBox.top, boundingBox.bottom) + margin;

      String detail = getInfo().getProperty("DrawingObjectInfoText");
      // No text, or a box no larger than the margins, draws nothing.
      if (null != detail && textMaxWidth > 0 && textMaxHeight > 0)
      {
         // 3. Add the actual text
         fitText(canvas, detail, xOffset, yOffset, textMaxWidth, textMaxHeight);
      }
   }

   @Override
   public void drawScaled(Canvas canvas, DrawingObject previousObject, int desiredWidth, int desiredHeight, long timeInMilliseconds)
   {
      RectF boundingBox = getScaledEndPointRect(timeInMilliseconds, desiredWidth, desiredHeight);
      // Order matters: background first, then the outline, then the text on top.
      myDrawRect(canvas, boundingBox, mBackgroundPaint);
      super.drawScaled(canvas, previousObject, desiredWidth, desiredHeight, timeInMilliseconds);
      drawText(canvas, boundingBox);

   }

   public void setText(String text)
   {
      // Stored under the same key drawText reads back.
      getInfo().put("DrawingObjectInfoText", text);
   }

   @Override
   public String getName()
   {
      return "boundedText";
   }

   @Override
   public int getMode()
   {
      return DrawingObjectFactory.DRAWING_MODE_BOUNDED_TEXT;
   }

   @Override
   public BoundedText clone()
   {
      BoundedText clone = new BoundedText();
      initializeClone(clone);
      return clone;
   }
}
