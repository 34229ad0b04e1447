/*
 * Draws a circle through the four corners of the rectangle spanned by the object's endpoints, with
 * the border paint under the main paint, and reports the circle's square bounding box.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class Circle extends DrawingObject {

  private static final long serialVersionUID = 4431727592315142329L;

  @Override
  public void drawScaled(Canvas canvas, DrawingObject previous, int width, int height,
      long currentTimeStamp) {
    RectF rectf = getScaledEndPointRect(currentTimeStamp, width, height);
    // The radius is half the rectangle's diagonal. For corners (0,0) and (60,80) the diagonal is
    // 100, giving radius 50 around the centre (30,40).
    float r = (float) (Math.hypot(rectf.right - rectf.left, rectf.bottom - rectf.top) / 2);
    float centerX = rectf.centerX();
    float centerY = rectf.centerY();
    canvas.drawCircle(centerX, centerY, r, getPaintForScale(mPaintBorder, width, height));
    canvas.drawCircle(centerX, centerY, r, getPaintForScale(mPaint, width, height));
  }

  @Override
  public Rect getBounds(Rect drawingZone) {
    RectF r = getScaledEndPointRect(-1L, drawingZone.width(),
        drawingZone.height());
    float radius = (float) (Math.hypot(r.right - r.left, r.bottom - r.top) / 2);
    float centerX = r.centerX();
    float centerY = r.centerY();
    // The bounds are the circle's enclosing square with each edge truncated to int, so centre
    // (30,40) and radius 50 give (-20,-10,80,90).
    return new Rect((int) (centerX - radius), (int) (centerY - radius), (int) (centerX + radius),
        (int) (centerY + radius));
  }
}
