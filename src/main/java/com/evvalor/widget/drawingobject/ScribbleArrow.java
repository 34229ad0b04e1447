package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import java.util.ArrayDeque;
import java.util.Stack;

/**
 * ScribbleArrow is a Scribble with an arrow head drawn at its most recent
 * point, pointing along the direction of the line at that point. The size
 * of the arrow head follows the stroke width.
 */
public class ScribbleArrow extends Scribble {
	private static final long serialVersionUID = -8418848649813576338L;
	private static final int QUEUE_CAPACITY = 5;
	private static final int ARROW_HEAD_SIZE_FACTOR = 2;
	
	/**
	 * Up to five recent scaled points, newest first. Not serialized. drawScaled rebuilds it for
	 * each point stack it draws.
	 */
	transient BoundedDeque<Pair<Float,Float>> mRecentPoints = new BoundedDeque<Pair<Float,Float>>(QUEUE_CAPACITY);

	/**
	 * Figure out the angle of the averaged slope between the given points.
	 * Removes the first point from the deque.
	 * 
	 * @param points
	 * @return total angle
	 */
	double getSmoothedAngle(ArrayDeque<Pair<Float, Float>> points) {		
		float xAccumulation = 0;
		float yAccumulation = 0;
				
		// Total angle
		Pair<Float, Float> firstPoint = points.poll();
		float xLast = firstPoint.first;
		float yLast = firstPoint.second;
		for (Pair<Float,Float> current : points) {
			xAccumulation += xLast - current.first;
			yAccumulation += yLast - current.second;
			xLast = current.first;
			yLast = current.second;
		}
		
		// Average to get slope
		xAccumulation /= points.size();
		yAccumulation /= points.size();
		
		// Calculate angle using arctan
		return Math.atan2(yAccumulation, xAccumulation);		
	}

	/**
	 * Draws the arrow head at the correct angle. This method uses trigonometry
	 * to calculate x, y coordinates of the line heads, but does not consider
	 * if the arrow will be drawn off of the canvas's bounds, or respect the
	 * backing draw space.
	 * 
	 * @param canvas
	 * @param endPoint -- the endPoint of the ScribbleArrow
	 * @param r -- the radius of the arrow to be drawn
	 */
	Path getArrowHeadPath(Canvas canvas, Pair<Float, Float> endPoint, double theta, double r) {
		float dx = (float) (r * Math.cos(theta));
		float dy = (float) (r * Math.sin(theta));

		// (mx, my) lies r back from the tip along the heading, and the barbs sit at ±120° from it.
		// Example: tip (100,100), theta 0, r 10 gives m (90,100) and barbs near (85,91.34) and
		// (85,108.66).
		double mx = endPoint.first - dx;
		double my = endPoint.second - dy;

		double real_x_1 = mx + r * Math.cos(theta - 2.0 * Math.PI / 3);
		double real_y_1 = my + r * Math.sin(theta - 2.0 * Math.PI / 3);

		double real_x_2 = mx + r * Math.cos(theta + 2.0 * Math.PI / 3);
		double real_y_2 = my + r * Math.sin(theta + 2.0 * Math.PI / 3);

		Path p = new Path();
		p.moveTo(endPoint.first, endPoint.second);
		p.lineTo((float) real_x_2, (float) real_y_2);
		p.moveTo(endPoint.first, endPoint.second);
		p.lineTo((float) real_x_1, (float) real_y_1);
		return p;
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) {

		// Iterate through all the point stacks that have been drawn
		for (Stack<TimeStampPoint> pts : mEndPointStacks) {
			mRecentPoints = new BoundedDeque<Pair<Float,Float>>(QUEUE_CAPACITY);
			double x0 = pts.get(0).x;
			double y0 = pts.get(0).y;

			Path p = getScribblePath(width, height, x0, y0, pts, timeStamp);

			for (int i = 0; isValidPoint(timeStamp, i, pts); i++) {
				TimeStampPoint tsp = pts.get(i);
				double scaledX = tsp.x * width;
				double scaledY = tsp.y * height;
				
				double distance = Double.MAX_VALUE;
				// A point within 3 pixels of the newest kept point is skipped, so tiny moves do
				// not jitter the heading.
				if (!mRecentPoints.isEmpty()) {
					distance = Math.sqrt(Math.pow(mRecentPoints.getFirst().first - scaledX, 2) + 
							Math.pow(mRecentPoints.getFirst().second - scaledY, 2));					
				}
								
				if (distance > 3)
				{
					mRecentPoints.push(new Pair<Float,Float>((float)scaledX, (float)scaledY));
				}				
			}
			
			Paint strokePaintForScale = getPaintForScale(mPaint, width, height);
			if (mRecentPoints.size() > 1) {						
				// The tip must be read before getSmoothedAngle, which polls it out of the deque.
				Pair<Float,Float> scaledFirstPoint = mRecentPoints.getFirst();
				p.addPath(getArrowHeadPath(canvas, scaledFirstPoint, 
						getSmoothedAngle(mRecentPoints), 
						ARROW_HEAD_SIZE_FACTOR * strokePaintForScale.getStrokeWidth()));								
			}
				
			// STROKE draws the head's two open segments as lines instead of filling them.
			strokePaintForScale.setStyle(Paint.Style.STROKE);
			canvas.drawPath(p, getPaintForScale(mPaintBorder, width, height));
			canvas.drawPath(p, strokePaintForScale);
			p.close();
		}
	}

	@Override
	public String getName() {
		return "scribble_arrow";
	}

	@Override
	public int getMode() {
		return DrawingObjectFactory.DRAWING_MODE_SCRIBBLE_ARROW;
	}

	@Override
	public ScribbleArrow clone() {
		ScribbleArrow clone = new ScribbleArrow();
		initializeClone(clone);
		return clone;
	}
	
	/**
	 * Simple ring buffer of capacity size
	 */
	class BoundedDeque<T> extends ArrayDeque<T>{
		private static final long serialVersionUID = 3405136996123368442L;
		private int mCapacity;

		public BoundedDeque(int capacity) {
			super();

			mCapacity = capacity;
		}

		@Override
		public void push(T object) {
			super.push(object);
			
			while (size() > mCapacity) {
				pollLast();
			}
		}
	}
}
