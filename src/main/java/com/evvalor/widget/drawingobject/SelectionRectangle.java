/*
 * Marks a selection with a dashed rectangle. Drawing puts a dash pattern of 20 on, 20 off, 10 on
 * and 20 off on both paints, then lets the inherited rectangle drawing stroke the outline.
 */
package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;

/**
 * A dashed rectangle drawn on the canvas to mark a selection.
 */
public class SelectionRectangle extends Rectangle 
{
	private static final long serialVersionUID = 6413286635263246826L;

	private transient PathEffect mPathEffect;

	public SelectionRectangle() 
	{
		mIsSingleInstance = true;
		mPathEffect = new DashPathEffect(new float[] { 20, 20, 10, 20 }, 0);
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) 
	{
		// The effect stays set on both paint objects after this call returns.
		mPaint.setPathEffect(mPathEffect);
		mPaintBorder.setPathEffect(mPathEffect);
		super.drawScaled(canvas, previousObject, width, height, timeStamp);
	}
	
	public RectF getSelectionRect(int width, int height)
	{
		return getScaledEndPointRect(Long.MAX_VALUE, width, height);
	}
}
