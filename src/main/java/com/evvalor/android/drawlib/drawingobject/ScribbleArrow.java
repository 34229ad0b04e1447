/*
 * Draws a freehand stroke like its parent and adds an open two-stroke arrow head at the newest
 * drawn point. drawScaled builds the stroke path and collects up to five recent, well-separated
 * points in a bounded deque, newest at the front. getSmoothedAngle derives the travel direction
 * from them, and the wings built by getArrowHeadPath are appended to the same path before it is
 * stroked with the border and main paints.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import java.util.ArrayDeque;
import java.util.Stack;

public class ScribbleArrow extends Scribble {
	private static final long serialVersionUID = -8418848649813576338L;
	private static final int QUEUE_CAPACITY = 5;
	private static final int ARROW_HEAD_SIZE_FACTOR = 2; // times paint stroke width

	/**
	 * The field is replaced with an empty deque for every stack drawn, so points never carry over
	 * between stacks.
	 */
	transient BoundedDeque<Pair<Float, Float>> mRecentPoints = new BoundedDeque<Pair<Float, Float>>(QUEUE_CAPACITY);

	/**
	 * Removes the newest point from the deque, so the caller must read it beforehand. It then
	 * averages the step from each older point to the next newer one and returns atan2 of that
	 * average; e.g. newest (10,0), then (5,0), (0,0) gives steps (5,0) and (5,0), average (5,0),
	 * angle 0. The caller passes at least two points so at least one step remains to divide by.
	 */
	double getSmoothedAngle(ArrayDeque<Pair<Float, Float>> recentPoints) {
		// startPoint is first point in queue and endPoint is the last
		// note: since queue is really a pop-able stack, other direction
		Pair<Float, Float> endPoint = recentPoints.poll(); // ends of arrowhead will point back here
		float px1 = endPoint.first;
		float py1 = endPoint.second;
		float xDiffSum = 0.0f;
		float yDiffSum = 0.0f;
		float px2, py2;

		for (Pair<Float, Float> startPoint : recentPoints) {
			px2 = startPoint.first;
			py2 = startPoint.second;
			xDiffSum += px1 - px2;
			yDiffSum += py1 - py2;
			px1 = px2;
			py1 = py2;
		}

		float averageXDiffs = xDiffSum / recentPoints.size();
		float averageYDiffs = yDiffSum / recentPoints.size();

		double theta = Math.atan2(averageYDiffs, averageXDiffs);
		return theta;
	}

	Path getArrowHeadPath(Canvas canvas, Pair<Float, Float> endPoint, double theta, double rayLength) {
		Double wingTipX, wingTipY;
		float px = endPoint.first;
		float py = endPoint.second;

		// The center is rayLength back from the tip along theta, and each wing tip is rayLength
		// from that center at theta plus or minus 120 degrees; e.g. tip (100,100), theta 0,
		// rayLength 10 gives center (90,100) and wing tips near (85,91.3) and (85,108.7).
		float shift_x = (float) (rayLength * Math.cos(theta));
		float shift_y = (float) (rayLength * Math.sin(theta));

		double centerX = px - shift_x;
		double centerY = py - shift_y;

		double theta1 = theta - Math.PI * 2 / 3;
		double theta2 = theta + Math.PI * 2 / 3;

		wingTipX = centerX + rayLength * Math.cos(theta1);
		wingTipY = centerY + rayLength * Math.sin(theta1);
		double wing1X = wingTipX;
		double wing1Y = wingTipY;

		wingTipX = centerX + rayLength * Math.cos(theta2);
		wingTipY = centerY + rayLength * Math.sin(theta2);
		double wing2X = wingTipX;
		double wing2Y = wingTipY;

		Path arrow = new Path();
		arrow.moveTo(px, py);
		arrow.lineTo((float) wing2X, (float) wing2Y);
		// Moving back to the tip keeps the wings as two separate strokes, so no edge joins the two
		// wing tips.
		arrow.moveTo(px, py);
		arrow.lineTo((float) wing1X, (float) wing1Y);

		return arrow;
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject prevDO, int width, int height, long tickTime) {
		for (Stack<TimeStampPoint> stack : mEndPointStacks) {
			Path scribblePath = getScribblePath(width, height, stack.get(0).x, stack.get(0).y, stack, tickTime);
			mRecentPoints = new BoundedDeque<Pair<Float, Float>>(QUEUE_CAPACITY);
			// remember the most recent points that are far enough apart to give the arrow head its direction
			double originX, originY;
			int i = 0;
			// Only points more than 3 px from the newest kept point are pushed, so tiny jitter
			// cannot set the direction. The deque starts empty for each stack.
			while(isValidPoint(tickTime, i, stack)) {
				TimeStampPoint tsp = stack.get(i++);
				originX = tsp.x * width;
				originY = (tsp.y) * height;
				double dist = Double.MAX_VALUE;
				if (!mRecentPoints.isEmpty()) {
					// Distance is measured only to the newest kept point, not to every point in
					// the deque.
					dist = Math.sqrt(Math.pow((mRecentPoints.getFirst().first - originX), 2) + Math.pow((mRecentPoints.getFirst().second - originY), 2));
				}
				if (dist > 3.0) {
					mRecentPoints.push(new Pair<Float, Float>((float) originX, (float) originY));
				}
			}

			Paint lnPaint = getPaintForScale(mPaint, width, height);

			if (mRecentPoints.size() > 1) {
				// Java evaluates arguments left to right, so getFirst reads the tip before
				// getSmoothedAngle polls it off the deque; the arrow size is twice the scaled
				// stroke width.
				scribblePath.addPath(getArrowHeadPath(canvas,
					mRecentPoints.getFirst(),
					getSmoothedAngle(mRecentPoints),
					lnPaint.getStrokeWidth() * ARROW_HEAD_SIZE_FACTOR));
			}

			// The scaled paint is set to stroke-only before drawing so the stroke and wings are
			// drawn as lines rather than filled.
			lnPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(scribblePath, getPaintForScale(mPaintBorder, width, height));
			canvas.drawPath(scribblePath, lnPaint);
			scribblePath.close();
		}
	}

	@Override
	public void initialize(Context context, int artboardId, int fillColor, float scribbleWidth,
			int borderColor, float borderWidth, float scaleX) {
		super.initialize(context, artboardId, fillColor, scribbleWidth, borderColor, borderWidth, scaleX);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	/**
	 * ArrayDeque whose push adds at the front and then drops from the back until the size is at
	 * most the capacity, so the oldest points fall off.
	 */
	class BoundedDeque<T> extends ArrayDeque<T> {
		private static final long serialVersionUID = 3405136996123368442L;
		private int mCapacity;

		public BoundedDeque(int capacity) {
			super();
			mCapacity = capacity;
		}

		@Override
		public void push(T e) {
			super.push(e);
			while (size() > mCapacity) {
				pollLast();
			}
		}
	}
}
