/*
 * Dims the camera preview except for a clear square in the middle, with red L-shaped marks at its
 * four corners as an aiming target. The square's side is 40% of the measured width, centred both
 * ways, and four dim rectangles cover the rest. Both paints are made once in the constructor and
 * reused on every draw.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evvalor.utilities.PixelCalculator;

public class QRCrosshairOverlay extends View {

   /**
    * Each corner mark is a quarter of the square's side long.
    */
   private static final float CROSSHAIR_FACTOR_OF_TARGET = 4f;
   private static final float TARGET_PERCENT_OF_WIDTH = .4f;

   private Paint mOverlayPaint;
   private Paint mCrosshairPaint;

   public QRCrosshairOverlay(Context context) {
      this(context, null);
   }

   public QRCrosshairOverlay(Context context, AttributeSet attrs) {
      super(context, attrs);
      mOverlayPaint = new Paint();
      mOverlayPaint.setColor(getResources().getColor(R.color.black_medium_opacity));

      mCrosshairPaint = new Paint();
      mCrosshairPaint.setStyle(Paint.Style.STROKE);
      // 2dp is converted to pixels so the marks keep the same thickness on any screen density.
      mCrosshairPaint.setStrokeWidth(PixelCalculator.convertDipToPixels(getContext(), 2f));
      mCrosshairPaint.setColor(getResources().getColor(R.color.theme_red));
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // For a 1000 x 1600 view: side 400, marks 100 long, horizontalPad 300, verticalPad 600, so
      // the clear square spans x 300..700 and y 600..1000.
      float dimension = getMeasuredWidth() * TARGET_PERCENT_OF_WIDTH;
      float crossHairLength = dimension / CROSSHAIR_FACTOR_OF_TARGET;
      float horizontalPad = (getWidth() - dimension) / 2;
      float verticalPad = (getHeight() - dimension) / 2;
      
      // Black overlay
      canvas.drawRect(0, 0, horizontalPad, getHeight(), mOverlayPaint);
      // The left and right strips take the full height, so the top and bottom strips cover only
      // the middle column between them and no area is painted twice.
      canvas.drawRect(horizontalPad, 0, horizontalPad + dimension, verticalPad, mOverlayPaint);
      canvas.drawRect(getWidth() - horizontalPad, 0, getWidth(), getHeight(), mOverlayPaint);
      canvas.drawRect(horizontalPad, getHeight() - verticalPad, horizontalPad + dimension, getHeight(), mOverlayPaint);

      // Red crosshairs
      float[] crossHairs = new float[] {
            horizontalPad, verticalPad, horizontalPad + crossHairLength, verticalPad,
            horizontalPad, verticalPad, horizontalPad, verticalPad + crossHairLength,

            getWidth() - horizontalPad - crossHairLength, verticalPad, getWidth() - horizontalPad,
            verticalPad,
            getWidth() - horizontalPad, verticalPad, getWidth() - horizontalPad, verticalPad + crossHairLength,

            horizontalPad, getHeight() - verticalPad - crossHairLength, horizontalPad,
            getHeight() - verticalPad,
            horizontalPad, getHeight() - verticalPad, horizontalPad + crossHairLength, getHeight() - verticalPad,

            getWidth() - horizontalPad - crossHairLength, getHeight() - verticalPad, getWidth() - horizontalPad,
            getHeight() - verticalPad,
            getWidth() - horizontalPad, getHeight() - verticalPad - crossHairLength, getWidth() - horizontalPad,
            getHeight() - verticalPad };
      // drawLines reads four floats per segment, so these 32 values make 8 segments, two meeting
      // at each corner; in the example above the top-left pair runs from (300,600) to (400,600)
      // and to (300,700).
      canvas.drawLines(crossHairs, mCrosshairPaint);
   }
}
