/*
 * Holds one tool configuration row (id, drawing mode and color) in memory. The setters change only
 * this object; save writes the current mode and color back through the shared manager, matching
 * the row by id.
 */
package com.evvalor.widget.drawingobject;

import android.content.Context;

public class ToolConfig
{
    private long mId;
    private int mDrawingMode;
    private int mColor;

    public ToolConfig( long id, int drawingMode, int color )
    {
        mId = id;
        mDrawingMode = drawingMode;
        mColor = color;
    }

    public long getId()
    {
        return mId;
    }

    public int getDrawingMode()
    {
        return mDrawingMode;
    }

    public void setDrawingMode( int drawingMode )
    {
        mDrawingMode = drawingMode;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setColor( int color )
    {
        mColor = color;
    }

    public void save( Context context )
    {
        ToolConfigManager.get( context ).saveToolConfig( this );
    }

}
