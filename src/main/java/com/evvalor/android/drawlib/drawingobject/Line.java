/*
 * Draws a straight stroke between the object's two scaled end points and reports its pixel bounds.
 * Both methods read the end points through getScaledEndPointRect, taking left/top as the first
 * point and right/bottom as the second.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class Line extends DrawingObject {
	private static final long serialVersionUID = -6520269311136954598L;

	protected void drawLine(Canvas canvas, double x1, double y1, double x2, double y2, int width, int height) {
		Path path = new Path();
		path.moveTo((float) x1, (float) y1);
		path.lineTo((float) x2, (float) y2);
		// The border paint is stroked first so the main stroke lands on top of it.
		canvas.drawPath(path, getPaintForScale(mPaintBorder, width, height));
		canvas.drawPath(path, getPaintForScale(mPaint, width, height));
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject prevDO, int width, int height, long tickTime) {
		RectF rect = getScaledEndPointRect(tickTime, width, height);
		drawLine(canvas, rect.left, rect.top, rect.right, rect.bottom, width, height);
	}

	@Override
	public Rect getBounds(Rect drawingZone) {
		RectF lineRect = getScaledEndPointRect(-1, drawingZone.width(), drawingZone.height());
		Rect rect = new Rect();
		lineRect.round(rect);
		// The end points can lie in any direction, so sort swaps edges to give left <= right and
		// top <= bottom.
		rect.sort();
		return rect;
	}
}
