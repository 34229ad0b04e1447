package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

public class SpeechBubble extends BoundedText {

	private static final long serialVersionUID = -6232448022606732164L;

	protected transient boolean mIsBubbleified = false; // have we inserted the bubble points yet?
	protected transient boolean mForceNoDraw = false; // force this object to not draw anything on the canvas, so the object below it can show forward
	protected transient PathEffect mPathEffect = new CornerPathEffect(50);
	
	enum TailDirection { NONE, LEFT, TOP, RIGHT, BOTTOM }; 
	
	void addLineWithTail(Path p, float x0, float y0, float x1, float y1, float tx, float ty) {
		// The edge is split into eighths. The path leaves it at 3/8, goes out to the tail tip, and
		// rejoins at 5/8. Example: an edge from 0 to 80 leaves at 30 and rejoins at 50.
		float dx = (x1 - x0) / 8;
		float dy = (y1 - y0) / 8;
		
		p.lineTo(x0 + 3*dx, y0 + 3*dy);
		p.lineTo(tx, ty);
		p.lineTo(x0 + 5*dx, y0 + 5*dy);
		p.lineTo(x1, y1);
	}
	
	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) 
	{
		// is the previous object a speech bubble that has not been bubbleified yet? then draw it as a bubble with a tail pointing to our second end point
		if (previousObject != null && previousObject instanceof SpeechBubble && !((SpeechBubble) previousObject).mIsBubbleified) {
			mIsBubbleified = true;
			((SpeechBubble) previousObject).mForceNoDraw = true;
			RectF rect = previousObject.getScaledEndPointRect(timeStamp, width, height);
			TimeStampPoint tsp2 = getSecondEndPoint(timeStamp);
			float mx = (float) (width * tsp2.x);
			float my = (float) (height * tsp2.y);
			
			// Normalised because the end point rect may have its corners in any order.
			float l = Math.min(rect.left, rect.right);
			float r = Math.max(rect.left, rect.right);
			float t = Math.min(rect.top, rect.bottom);
			float b = Math.max(rect.top, rect.bottom);
			
			TailDirection td = TailDirection.NONE;
			
			// which side of the rectangle is the tail point outside of?
			if (my < t) { 
				td = TailDirection.TOP;
			} else if (my > b) {
				td = TailDirection.BOTTOM;
			} else if (mx < l) {
				td = TailDirection.LEFT;
			} else if (mx > r) {
				td = TailDirection.RIGHT;
			}

			// build the path
			Path p = new Path();
			// The path goes top, right, bottom, left. Each addLineWithTail call passes its edge in
			// that direction so the tail stays on that edge.
			p.moveTo(l, t);
			if (td == TailDirection.TOP) {
				addLineWithTail(p, l, t, r, t, mx, my);
			} else { 
				p.lineTo(r,t);
			}
			
			if (td == TailDirection.RIGHT) {
				addLineWithTail(p, r, t, r, b, mx, my);
			} else { 
				p.lineTo(r,b);
			}

			if (td == TailDirection.BOTTOM) {
				addLineWithTail(p, r, b, l, b, mx, my);
			} else { 
				p.lineTo(l,b);
			}
			
			if (td == TailDirection.LEFT) {
				addLineWithTail(p, l, b, l, t, mx, my);
			} else { 
				p.lineTo(l,t);
			}
			
			p.close();
			
			// set style stuff
			mBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaintBorder.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			// CornerPathEffect(50) rounds the corners with radius 50.
			mBackgroundPaint.setPathEffect(mPathEffect);
			mPaintBorder.setPathEffect(mPathEffect);
			mPaint.setPathEffect(mPathEffect);

			// draw background, then border, then actual paint
			canvas.drawPath(p, mBackgroundPaint);
			canvas.drawPath(p, mPaintBorder);
			canvas.drawPath(p, mPaint);

			// draw the text
			drawText(canvas, rect);
		}
		else if (!mForceNoDraw) 
			super.drawScaled(canvas, previousObject, width, height, timeStamp);
	}
	
	@Override
	public String getName() {
		return "boundedText";	// shares the name of BoundedText
	}

	@Override
	public int getMode() {
		return DrawingObjectFactory.DRAWING_MODE_SPEECH_BUBBLE;
	}

	@Override
	public BoundedText clone() {
		SpeechBubble newDP = new SpeechBubble();
		initializeClone(newDP);
		return newDP;
	}
}
