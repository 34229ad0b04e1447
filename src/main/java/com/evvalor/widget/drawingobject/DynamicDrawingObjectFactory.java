package com.evvalor.widget.drawingobject;

import android.content.Context;

/**
 * Filename: DynamicDrawingObjectFactory.java
 */

public interface DynamicDrawingObjectFactory
{
    /**
     * Create a new DrawingObject that corresponds to the given mode.
     * 
     * @param mode
     */
    public abstract DrawingObject create(Context c, int mode);
}
