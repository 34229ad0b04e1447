/*
 * Draws a laser-pointer spot as a colour-tinted drawable centred on the object's first end point
 * at the given time, fading it in after the origin time and out before the removal time.
 * initialize loads the drawable once into a static field that all instances share, so initialize
 * has to run before drawScaled. The constructor sets the object to be removed when released.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.evvalor.android.drawlib.R;

public class LaserPointer extends DrawingObject
{
    private static final long serialVersionUID = -7053308233509745871L;

    /**
     * Shared by every instance and loaded by the first initialize; colour filter, bounds and alpha
     * are set again on each draw because other instances change them.
     */
    private static Drawable mDrawable;
    /**
     * Length of each fade, in the same units as the timestamps.
     */
    private static float OPACITY_FADE_DURATION = 300.0f;

    @Override
    public void initialize(Context context,
                           int drawingMode,
                           int fillColor,
                           float fillWidth,
                           int borderColor,
                           float borderWidth,
                           float scale)
    {
        super.initialize(context, drawingMode, fillColor, fillWidth, borderColor, borderWidth, scale);

        if (mDrawable == null)
        {
            mDrawable = context.getResources().getDrawable(R.drawable.pointer_spot_touch);
        }
    }

    /** Constructor */
    public LaserPointer()
    {
        super();

        mRemoveWhenReleased = true;
    }

    /**
     * Draw the laser pointer spot using the Canvas object.
     * 
     * @param canvas
     *            The Android Canvas object
     * @param previousDrawnDrawingObject
     *            The object that was previously rendered
     * @param frameWidth
     *            The width of the frame
     * @param frameHeight
     *            The height of the frame
     * @param currentTimeStamp
     *            The timeStamp at which to render the drawing object
     */
    @Override
    public void drawScaled(Canvas canvas,
                          DrawingObject previousDrawnDrawingObject,
                          int frameWidth,
                          int frameHeight,
                          long currentTimeStamp)
    {
        long startTimeStamp = this.getOrigin().timeStamp;
        int opacity = 255;

        // A timestamp of -1 draws at full opacity. E.g. start 1000, now 1150: 150 / 300 * 255
        // gives 127; removal 2000, now 1900: 100 / 300 * 255 gives 85. The fade-out value is
        // assigned last, so it wins when both apply.
        if (currentTimeStamp != -1L)
        {
            // fade-in

            if ((currentTimeStamp - startTimeStamp) <= OPACITY_FADE_DURATION)
            {
                opacity = (int)(((float)(currentTimeStamp - startTimeStamp) / OPACITY_FADE_DURATION) * 255.0f);
            }

            // fade-out
            if (mRemoveTimeStamp != -1L
                    && ((mRemoveTimeStamp - currentTimeStamp) <= OPACITY_FADE_DURATION))
            {
                opacity = (int)(((float)(mRemoveTimeStamp - currentTimeStamp) / OPACITY_FADE_DURATION) * 255.0f);
            }
        }

        // End point coordinates are fractions of the frame, e.g. x 0.5 on an 800-pixel-wide frame
        // gives pixel 400.
        TimeStampPoint tsp = getFirstEndPoint(currentTimeStamp);
        int pixelX = (int)(tsp.x * frameWidth);
        int pixelY = (int)(tsp.y * frameHeight);
        // Dividing by mScale shrinks the spot as scale grows, e.g. a 64-pixel drawable at scale 2
        // draws 32 pixels wide.
        int drawableWidth = (int)(mDrawable.getIntrinsicWidth() / mScale);
        int drawableHeight = (int)(mDrawable.getIntrinsicHeight() / mScale);

        // MULTIPLY tints the drawable with the paint colour.
        mDrawable.setColorFilter(new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY));
        mDrawable.setBounds(pixelX - (drawableWidth / 2),
                                  pixelY - (drawableHeight / 2),
                                  pixelX + (drawableWidth / 2),
                                  pixelY + (drawableHeight / 2));
        mDrawable.setAlpha(opacity);
        mDrawable.draw(canvas);
    }
}
