/*
 * Renders a pointer spot: a drawable shared by all instances, tinted with the paint colour and
 * centred on the first end point. Its alpha rises from 0 to 255 over 300 ms after the origin
 * timestamp and falls back over the last 300 ms before mRemoveTimeStamp. A timeStamp of -1 skips
 * both fades. initialize must run before drawScaled, because the drawable is loaded there.
 */
package com.evvalor.widget.drawingobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.evvalor.widget.ColorFilters;
import com.evvalor.widget.R;

/**
 * Draws a laser-pointer-like spot at the first end point, fading in and out.
 */
public class LaserPointer extends DrawingObject {

	private static final long serialVersionUID = -7053308233509745871L;

	private static float OPACITY_FADE_DURATION = 300;
	
	/**
	 * Static, so it is loaded only by the first initialize call and reused by every LaserPointer
	 * after that.
	 */
	private static Drawable mDrawable = null;

	public LaserPointer() {
		mRemoveWhenReleased = true;
	}
	
	@Override
	public void initialize(Context context, Paint paint, Paint paintBorder, float scale) {
		super.initialize(context, paint, paintBorder, scale);
		if (mDrawable == null) {
			mDrawable = context.getResources().getDrawable(R.drawable.pointer_spot_touch);
		}
	}

	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) {
		// Set up the opacity
		int alpha = 255;

		// Fading in when the laser pointer begins
		long timeStampCreate = getOrigin().timeStamp;
		if (timeStamp != -1 && timeStamp - timeStampCreate <= OPACITY_FADE_DURATION) {
			// For example, 150 ms after creation the percentage is 150/300 = 0.5, so alpha is 127.
			float percentage = (float) (timeStamp - timeStampCreate) / OPACITY_FADE_DURATION;
			alpha = (int) (255 * percentage);
		}

		// Fading out when the laser pointer ends
		if (timeStamp != -1) {
			// This runs after the fade-in, so when both windows apply the fade-out value wins.
			// With removal at 1000 and timeStamp 850, alpha is 255 * 150/300 = 127.
			if (mRemoveTimeStamp != -1 && mRemoveTimeStamp - timeStamp <= OPACITY_FADE_DURATION) {
				float percentage = (float) (mRemoveTimeStamp - timeStamp) / OPACITY_FADE_DURATION;
				alpha = (int) (255 * percentage);
			}
		}
		
		TimeStampPoint p0 = getFirstEndPoint(timeStamp);
		int scaled_x1 = (int) (p0.x * width);
		int scaled_y1 = (int) (p0.y * height);
		
		int scaledWidth = (int) (mDrawable.getIntrinsicWidth() / mScale);
		int scaledHeight = (int) (mDrawable.getIntrinsicHeight() / mScale);
		
		mDrawable.setColorFilter(ColorFilters.getColorFilter(mPaint.getColor()));
		// Centres the bounds on the point. A 64-pixel-wide spot at x = 200 spans 168 to 232.
		mDrawable.setBounds(scaled_x1 - scaledWidth / 2, scaled_y1 - scaledHeight / 2, scaledWidth / 2
				+ scaled_x1, scaledHeight / 2 + scaled_y1);
		mDrawable.setAlpha(alpha);
		mDrawable.draw(canvas);
	}

	@Override
	public String getName() {
		return "laserPointer";
	}

	@Override
	public int getMode() {
		return DrawingObjectFactory.DRAWING_MODE_LASER_POINTER;
	}

	@Override
	public LaserPointer clone() {
		LaserPointer newDP = new LaserPointer();
		initializeClone(newDP);
		return newDP;
	}
}
