/*
 * Draws a dashed rectangle for marking a selection and exposes its scaled rectangle to callers.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;

public class SelectionRectangle extends Rectangle {
	private static final long serialVersionUID = 6413286635263246826L;
	private transient PathEffect mPathEffect;
	
	public SelectionRectangle() {
		mIsSingleInstance = true;
		// Dash intervals alternate on and off lengths: 20 on, 20 off, 10 on, 20 off.
		mPathEffect = new DashPathEffect(new float[] {20, 20, 10, 20}, 0);
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject prevDO, int width, int height, long tickTime) {
		// The dash effect is put on both paints before the parent draws, so the parent's drawing
		// uses it.
		mPaint.setPathEffect(mPathEffect);
		mPaintBorder.setPathEffect(mPathEffect);
		super.drawScaled(canvas, prevDO, width, height, tickTime);
	}
	
	public RectF getSelectionRect(int width, int height) {
		// Passes the largest possible tick time.
		return getScaledEndPointRect(Long.MAX_VALUE, width, height);
	}
}
