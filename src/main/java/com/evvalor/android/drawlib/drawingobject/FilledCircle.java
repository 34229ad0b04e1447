package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A Circle drawn with both paints set to FILL_AND_STROKE, so the interior is filled as well as
 * outlined.
 */
public class FilledCircle extends Circle
{
    private static final long serialVersionUID = 1040733547727687889L;

    /** Constructor */
    public FilledCircle()
    {
        super();
    }

    /**
     * Draw the FilledCircle using the Canvas object.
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

        // Set on every draw before delegating, so Circle's drawing code always uses filled paints
        // whatever style they held before.
        mPaintBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        super.drawScaled(canvas,
                    previousDrawnDrawingObject,
                    frameWidth,
                    frameHeight,
                    currentTimeStamp);
    }
}
