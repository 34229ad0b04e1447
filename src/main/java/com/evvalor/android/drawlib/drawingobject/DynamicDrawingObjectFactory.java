package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;

/**
 * Factory that builds a DrawingObject for a drawing mode, given a Context.
 */
public interface DynamicDrawingObjectFactory
{
    /**
     * Creates a drawing object of specified mode.
     * 
     * @param context
     * @param drawingMode
     */
    public DrawingObject create(Context context, int drawingMode);
}
