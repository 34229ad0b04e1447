/*
 * Draws a circle centred on the rectangle spanned by the endpoints, with that rectangle's diagonal
 * as diameter, stroking the border paint first and the main paint over it; getBounds returns the
 * square enclosing that circle.
 */
package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class Circle extends DrawingObject
{
   private static final long serialVersionUID = 4431727592315142329L;
  
   @Override
   public void drawScaled(Canvas canvas, DrawingObject previousObject, int desiredWidth, int desiredHeight, long timeInMilliseconds)
   {
      RectF rect = getScaledEndPointRect(timeInMilliseconds, desiredWidth, desiredHeight);
      // Radius is half the diagonal: a 60 by 80 rectangle has a diagonal of 100, giving r = 50.
      float r = (float) Math.hypot(rect.right - rect.left, rect.bottom - rect.top) / 2;
      float x_center = rect.centerX();
      float y_center = rect.centerY();
      canvas.drawCircle(x_center, y_center, r, getPaintForScale(mPaintBorder, desiredWidth, desiredHeight));
      canvas.drawCircle(x_center, y_center, r, getPaintForScale(mPaint, desiredWidth, desiredHeight));

   }

   @Override
   public String getName()
   {
      return "circle";
   }

   @Override
   public int getMode()
   {
      return DrawingObjectFactory.DRAWING_MODE_CIRCLE;
   }

   @Override
   public Circle clone()
   {
      Circle newCircle = new Circle();
      initializeClone(newCircle);
      return newCircle;
   }

   @Override
   public Rect getBounds(Rect drawingZone)
   {
      RectF rect = getScaledEndPointRect(-1, drawingZone.width(), drawingZone.height());
      float r = (float) Math.hypot(rect.right - rect.left, rect.bottom - rect.top) / 2;
      float x_center = rect.centerX();
      float y_center = rect.centerY();

      // Side 2r around the centre, truncated to whole pixels.
      int left = (int) (x_center - r);
      int top = (int) (y_center - r);
      int right = (int) (x_center + r);
      int bottom = (int) (y_center + r);

      return new Rect(left, top, right, bottom);
   }

}
