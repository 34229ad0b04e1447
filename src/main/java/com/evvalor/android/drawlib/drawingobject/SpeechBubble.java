/*
 * Draws a speech bubble from two consecutive SpeechBubble objects. When drawn right after one that
 * has not yet been paired, this object takes that one's rectangle as the bubble body, uses its own
 * second end point as the tail tip, and stops the earlier one from drawing on its own. Unpaired
 * bubbles fall back to the parent's drawing. The transient flags hold the pairing state and are
 * not saved with the object.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

public class SpeechBubble extends BoundedText {
	private static final long serialVersionUID = -6232448022606732164L;
	
	protected transient boolean mIsBubbleified = false;
	protected transient boolean mForceNoDraw = false;
	protected transient PathEffect mPathEffect;
	
	public SpeechBubble() {
		super();
		mPathEffect = new CornerPathEffect(50);
	}
	
	enum TailDirection {
		NONE,
		LEFT,
		TOP,
		RIGHT,
		BOTTOM;
	}
	
	/**
	 * Replaces a straight edge from (x1,y1) to (x2,y2) with one that leaves the edge at 3/8 of its
	 * length, runs to the tail tip and returns at 5/8; e.g. a top edge from x=0 to x=80 has its
	 * tail base from x=30 to x=50.
	 */
	void addLineWithTail(Path p, float x1, float y1, float x2, float y2, float tx, float ty) {
		float xjump = (x2 - x1) / 8f;
		float yjump = (y2 - y1) / 8f;
		p.lineTo(x1 + 3 * xjump, y1 + 3 * yjump);
		p.lineTo(tx, ty);
		p.lineTo(x1 + 5 * xjump, y1 + 5 * yjump);
		p.lineTo(x2, y2);
	}
	
	@Override
	public void drawScaled(Canvas canvas, DrawingObject prevDO, int width, int height, long tickTime) {
		// Marking this object as bubbleified stops a following bubble from pairing with it in
		// turn.
		if (prevDO != null && prevDO instanceof SpeechBubble && !((SpeechBubble)prevDO).mIsBubbleified) {
			mIsBubbleified = true;
			((SpeechBubble)prevDO).mForceNoDraw = true;
			
			RectF rect = prevDO.getScaledEndPointRect(tickTime, width, height);
			TimeStampPoint tailPoint = getSecondEndPoint(tickTime);
			float tx = (float) (tailPoint.x * width);
			float ty = (float) (tailPoint.y * height);
			// Min and max normalize the rectangle, since its edges may come in either order.
			float left = Math.min(rect.left, rect.right);
			float right = Math.max(rect.left, rect.right);
			float top = Math.min(rect.top, rect.bottom);
			float bottom = Math.max(rect.top, rect.bottom);
			TailDirection dir = TailDirection.NONE;
			
			// Vertical tests come first, so a tail tip above and to the left of the box gets a TOP
			// tail, and a tip inside the box gets no tail.
			if (ty < top) {
				// tail at top
				dir = TailDirection.TOP;
			} else if (ty > bottom) {
				// tail at bottom
				dir = TailDirection.BOTTOM;
			} else if (tx < left) {
				// tail at left
				dir = TailDirection.LEFT;
			} else if (tx > right) {
				// tail at right
				dir = TailDirection.RIGHT;
			}
			
			Path path = new Path();
			// Edges are walked top, right, bottom, then left, so a tail inserted on any edge stays
			// in the outline's order.
			path.moveTo(left, top);
			if (dir == TailDirection.TOP) {
				addLineWithTail(path, left, top, right, top, tx, ty);
			} else {
				path.lineTo(right, top);
			}
			if (dir == TailDirection.RIGHT) {
				addLineWithTail(path, right, top, right, bottom, tx, ty);
			} else {
				path.lineTo(right, bottom);
			}
			if (dir == TailDirection.BOTTOM) {
				addLineWithTail(path, right, bottom, left, bottom, tx, ty);
			} else {
				path.lineTo(left, bottom);
			}
			if (dir == TailDirection.LEFT) {
				addLineWithTail(path, left, bottom, left, top, tx, ty);
			} else {
				path.lineTo(left, top);
			}
			path.close();
			
			mBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaintBorder.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			
			// A CornerPathEffect with radius 50 rounds the outline's corners, including the tail
			// joints.
			mBackgroundPaint.setPathEffect(mPathEffect);
			mPaintBorder.setPathEffect(mPathEffect);
			mPaint.setPathEffect(mPathEffect);
			// The background is filled first, then the border and main paint go on top, and the
			// text is laid out in the body rectangle last.
			canvas.drawPath(path, mBackgroundPaint);
			canvas.drawPath(path, mPaintBorder);
			canvas.drawPath(path, mPaint);
			
			drawText(canvas, rect);
		} else if (!mForceNoDraw) {
			super.drawScaled(canvas, prevDO, width, height, tickTime);
		}
	}
}
