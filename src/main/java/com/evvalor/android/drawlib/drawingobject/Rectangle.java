/*
 * Draws a rectangle outline from the two scaled end points as one path of four edges, stroked
 * first with the border paint and then with the main paint on top of it.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class Rectangle extends Line {

	private static final long serialVersionUID = 1932779014593871610L;

	/**
	 * Draws a scaled rectangle on the canvas with the provided paint
	 */
	protected void myDrawRect(Canvas canvas, RectF rect, Paint paint) {
		// Start the line path
		Path p = new Path();

		float x0 = rect.left;
		float y0 = rect.top;
		float x1 = rect.right;
		float y1 = rect.bottom;

		// The corners are used as the rect stores them and are not sorted, so an inverted rect
		// (right < left) still outlines the same box.
		p.moveTo(x0, y0);
		p.lineTo(x0, y1);
		p.lineTo(x1, y1);
		p.lineTo(x1, y0);
		p.lineTo(x0, y0);

		canvas.drawPath(p, paint);
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) {
		RectF endPoints = getScaledEndPointRect(timeStamp, width, height);
		// The border goes first so that the main stroke lies over it.
		myDrawRect(canvas, endPoints, getPaintForScale(mPaintBorder, width, height));
		myDrawRect(canvas, endPoints, getPaintForScale(mPaint, width, height));
	}
}
