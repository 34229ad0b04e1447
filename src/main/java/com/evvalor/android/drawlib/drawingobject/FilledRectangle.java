package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A Rectangle drawn with both paints set to FILL_AND_STROKE, so the interior is filled as well as
 * outlined.
 */
public class FilledRectangle extends Rectangle
{
    private static final long serialVersionUID = 4230712379368567790L;

    /** Constructor */
    public FilledRectangle()
    {
        super();
    }

    /**
     * Draw the FilledRectangle using the Canvas object.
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
        // Set on every draw before delegating, so Rectangle's drawing code always uses filled
        // paints whatever style they held before.
        mPaintBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        super.drawScaled(canvas,
                           previousDrawnDrawingObject,
                           frameWidth,
                           frameHeight,
                           currentTimeStamp);
    }
}
