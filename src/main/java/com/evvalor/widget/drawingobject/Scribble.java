package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Stack;

/**
 * Responsible for storing and drawing scribbles.
 */
public class Scribble extends DrawingObject {

	private static final long serialVersionUID = -8418848649813576338L;

	public Scribble() {
		mKeepAllPoints = true;
	}

	/**
	 * Determines if the point is valid for display with the given timestamp
	 * 
	 * @return true if this index corresponds to a point that should be visible
	 *         for this timestamp
	 */
	boolean isValidPoint(long timeStamp, int index, Stack<TimeStampPoint> pts) {
		// An index past the end is never visible. A negative timestamp shows every stored point;
		// otherwise only points stamped at or before timeStamp are shown.
		if (index < pts.size()) {
			if (timeStamp < 0) {
				return true;
			} else {
				if (pts.get(index).timeStamp <= timeStamp) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates a scribble path from a list of TimeStampPoints, using only the
	 * points visible at the given timestamp
	 * 
	 * @return scribble path
	 */
	Path getScribblePath(int width, int height, double x0, double y0, Stack<TimeStampPoint> pts, long timeStamp) {
		Path p = new Path();

		float scaled_x0 = (float) (width * x0);
		float scaled_y0 = (float) (height * y0);
		p.moveTo(scaled_x0, scaled_y0);
		// Visible points are taken three at a time as a cubic, then two as a quad or one as a
		// line. Example: 7 visible points give cubic, cubic, line. The loop stops at the first
		// point not yet visible, so points must be in time order.
		for (int i = 0; isValidPoint(timeStamp, i, pts);) {

			TimeStampPoint pt1 = pts.get(i);
			float scaled_x1 = (float) (pt1.x * width);
			float scaled_y1 = (float) (pt1.y * height);

			if (isValidPoint(timeStamp, i + 1, pts)) {
				TimeStampPoint pt2 = pts.get(i + 1);
				float scaled_x2 = (float) (pt2.x * width);
				float scaled_y2 = (float) (pt2.y * height);

				if (isValidPoint(timeStamp, i + 2, pts)) {
					TimeStampPoint pt3 = pts.get(i + 2);
					float scaled_x3 = (float) (pt3.x * width);
					float scaled_y3 = (float) (pt3.y * height);

					p.cubicTo(scaled_x1, scaled_y1, scaled_x2, scaled_y2, scaled_x3, scaled_y3);
					i += 3;
				} else {
					p.quadTo(scaled_x1, scaled_y1, scaled_x2, scaled_y2);
					i += 2;
				}
			} else {
				p.lineTo(scaled_x1, scaled_y1);
				i++;
			}
		}
		return p;
	}

	/**
	 * Draws a scaled scribble on the canvas. The width and height are needed
	 * to scale the stored points and the paints to the drawing surface.
	 */
	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) {

		// Iterate through all the point stacks that have been drawn
		for (Stack<TimeStampPoint> stack : mEndPointStacks) {
			// Each stack needs at least one point, since get(0) throws on an empty stack.
			double x0 = stack.get(0).x;
			double y0 = stack.get(0).y;

			Path p = getScribblePath(width, height, x0, y0, stack, timeStamp);			

			canvas.drawPath(p, getPaintForScale(mPaintBorder, width, height));
			canvas.drawPath(p, getPaintForScale(mPaint, width, height));
		}
	}

	@Override
	public String getName() {
		return "scribble";
	}

	@Override
	public int getMode() {
		return DrawingObjectFactory.DRAWING_MODE_SCRIBBLE;
	}

	@Override
	public Scribble clone() {
		Scribble newDP = new Scribble();
		initializeClone(newDP);
		return newDP;
	}

	@Override
	public Rect getBounds(Rect drawingZone) {
		// Only the first stack counts, taken at the end time.
		Path p = getScribblePath(drawingZone.width(), drawingZone.height(), getOriginX(), getOriginY(),
				mEndPointStacks.get(0), getEndTime());
		RectF bounds = new RectF();
		// With exact set to false, control points are included, so the box can be larger than the
		// drawn curve.
		p.computeBounds(bounds, false);
		return new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
	}
}
