/*
 * Renders freehand strokes stored as stacks of timestamped points given as fractions of the
 * drawing width and height. getScribblePath turns one stack into a curved Path, keeping only
 * points whose time the tick has reached; drawScaled draws one such path per stack, while
 * getBounds measures only the first stack.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Stack;

public class Scribble extends DrawingObject {
	private static final long serialVersionUID = -8418848649813576338L;

	public Scribble() {
		mKeepAllPoints = true;
	}

	/**
	 * Points are accepted in stack order until the first one past tickTime, so once a point is
	 * rejected no later point in the stack is drawn.
	 */
	boolean isValidPoint(long tickTime, int index, Stack<TimeStampPoint> stack) {
		if (index >= stack.size()){
			return false;
		}
		if (tickTime < 0) { // negative tick time means return all
			return true;
		}
		return stack.get(index).timeStamp <= tickTime;
	}

	Path getScribblePath(int width, int height, double startPointX, double startPointY, Stack<TimeStampPoint> stack,
			long tickTime) {
		Path path = new Path();
		TimeStampPoint tsp;
		path.moveTo((float) (startPointX * width), (float) (startPointY * height));
		// Points are consumed three at a time as a cubic segment, a leftover pair becomes a
		// quadratic and a single leftover a straight line; e.g. five valid points give one cubic
		// from indices 0-2 and one quadratic from indices 3-4.
		for (int i = 0; isValidPoint(tickTime, i, stack); /* increment inside*/) {
			tsp = stack.get(i);
			float px = (float) (tsp.x * width);
			float py = (float) (tsp.y * height);
			if (isValidPoint(tickTime, ++i, stack) ){
				tsp = stack.get(i);
				float x1 = (float) (tsp.x * width);
				float y1 = (float) (tsp.y * height);
				if (isValidPoint(tickTime,  ++i, stack) ){
					tsp = stack.get(i);
					float x2 = (float) (tsp.x * width);
					float y2 = (float) (tsp.y * height);
					path.cubicTo(px, py, x1, y1, x2, y2);
					i++;
				} else {
					path.quadTo(px, py, x1, y1);
				}
			} else {
				path.lineTo(px, py);
			}
		}
		return path;
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject prevDO, int width, int height, long tickTime) {
		for (Stack<TimeStampPoint> stack : mEndPointStacks) {
			// Each stack must hold at least one point, because its first point is read as the path
			// start.
			Path path = getScribblePath(width, height, stack.get(0).x, stack.get(0).y, stack, tickTime);
			canvas.drawPath(path, getPaintForScale(mPaintBorder, width, height));
			canvas.drawPath(path, getPaintForScale(mPaint, width, height));
		}
	}

	@Override
	public Rect getBounds(Rect drawingZone) {
		final long tickTime = getEndTime();
		Path path = getScribblePath(drawingZone.width(), drawingZone.height(),
				getOriginX(), getOriginY(), mEndPointStacks.get(0), tickTime);
		RectF boundingRect = new RectF();
		// With exact set to false the bounds may include curve control points, and they are then
		// truncated to ints.
		path.computeBounds(boundingRect, false);
		Rect bounds = new Rect((int) boundingRect.left, (int) boundingRect.top, (int) boundingRect.right,
				(int) boundingRect.bottom);
		return bounds;
	}
}
