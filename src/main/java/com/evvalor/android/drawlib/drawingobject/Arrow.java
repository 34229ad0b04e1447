/*
 * Draws a straight arrow between the two endpoints of the inherited line. drawScaled scales those
 * endpoints by the canvas width and height and hands them to drawArrow, which traces the shaft and
 * head as one path.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class Arrow extends Line {

  private static final long serialVersionUID = -8624343804804416945L;

  static void drawArrow(Canvas canvas, double x1, double y1, double x2, double y2,
      Paint paint, Paint border) {
    // shaft from (x1, y1) to p3, then the head p3 -> p5 -> (x2, y2) -> p1 -> p3
    Path arrow = new Path();

    double mRectDiag = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));

    // The head length is one eighth of the arrow's length, but never more than 30. For example, an
    // arrow from (0,0) to (400,0) gives 50, which is capped to 30.
    double mArrowHeadLength = mRectDiag / 8;

    mArrowHeadLength = Math.min(mArrowHeadLength, 30d);

    double mShaftWidth = mArrowHeadLength * 2;

    double mAngle = Math.atan2(y2 - y1, x2 - x1);

    // p3 is the base of the head, twice the head length back from the tip along the shaft; in the
    // example that is (340,0).
    double p3x = x2 - mShaftWidth * Math.cos(mAngle);
    double p3y = y2 - mShaftWidth * Math.sin(mAngle);

    // p5 and p1 sit one head length either side of p3, at right angles to the shaft: (340,-30) and
    // (340,30) in the example.
    double p5x = p3x + (mArrowHeadLength * Math.cos(mAngle - Math.PI / 2));
    double p5y = p3y + (mArrowHeadLength * Math.sin(mAngle - Math.PI / 2));

    double p1x = p3x + (mArrowHeadLength * Math.cos(mAngle + Math.PI / 2));
    double p1y = p3y + (mArrowHeadLength * Math.sin(mAngle + Math.PI / 2));

    arrow.moveTo((float) x1, (float) y1);
    arrow.lineTo((float) p3x, (float) p3y);
    arrow.lineTo((float) p5x, (float) p5y);
    arrow.lineTo((float) x2, (float) y2);
    arrow.lineTo((float) p1x, (float) p1y);
    arrow.lineTo((float) p3x, (float) p3y);

    // The border paint is drawn first so the main paint lands on top of it.
    canvas.drawPath(arrow, border);
    canvas.drawPath(arrow, paint);

  }

  @Override
  public void drawScaled(Canvas canvas, DrawingObject previous, int width, int height,
      long currentTimeStamp) {

    TimeStampPoint p1 = getFirstEndPoint(currentTimeStamp);
    TimeStampPoint p2 = getSecondEndPoint(currentTimeStamp);

    drawArrow(canvas, (float) (p1.x * width), (float) (p1.y * height), (float) (p2.x * width),
        (float) (p2.y * height), getPaintForScale(mPaint, width, height),
        getPaintForScale(mPaintBorder, width, height));
  }
}
