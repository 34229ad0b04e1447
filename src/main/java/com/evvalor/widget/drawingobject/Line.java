/*
 * Draws a straight segment between the object's two end points, taken from the rect returned by
 * getScaledEndPointRect (left/top as one end, right/bottom as the other). Each segment is stroked
 * with the border paint and then with the main paint over it.
 */
package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class Line extends DrawingObject {

	private static final long serialVersionUID = -6520269311136954598L;

	/**
	 * Draws a line on the canvas between the given points, using paints
	 * scaled for the given width and height.
	 */
	protected void drawLine(Canvas canvas, double x0, double y0, double x1, double y1, int width, int height) {
		// Start the line path
		Path path = new Path();

		// Set the origin
		path.moveTo((float)x0, (float)y0);
		path.lineTo((float)x1, (float)y1);

		// The border is drawn first so that the main stroke covers its centre.
		canvas.drawPath(path, getPaintForScale(mPaintBorder, width, height));
		canvas.drawPath(path, getPaintForScale(mPaint, width, height));
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) {
		RectF rect = getScaledEndPointRect(timeStamp, width, height);
		drawLine(canvas, rect.left, rect.top, rect.right, rect.bottom, width, height);
	}

	@Override
	public String getName() {
		return "line";
	}

	@Override
	public int getMode() {
		return DrawingObjectFactory.DRAWING_MODE_LINE;
	}

	@Override
	public Line clone() {
		Line newLine = new Line();
		initializeClone(newLine);
		return newLine;
	}

	@Override
	public Rect getBounds(Rect drawingZone) {
		// The rect may be inverted, because the end points keep the order in which they were
		// drawn.
		RectF rectF = getScaledEndPointRect(-1, drawingZone.width(), drawingZone.height());
		Rect rect = new Rect();
		rectF.round(rect);
		// Swaps edges so that left <= right and top <= bottom. For example, a line from (300,50)
		// to (100,200) gives a bounding box from (100,50) to (300,200).
		rect.sort();
		return rect;
	}

}
