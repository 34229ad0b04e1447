package com.evvalor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/** A circle with a colored section that encompasses a specific percentage of
 * height in the circle. Useful for showing progress with something that feels
 * more like a traditional container representing that progress.
 */
public class PercentageCircle extends View {
	Paint mProgressPaint;
	Paint mBorderPaint;
	Rect mRect = new Rect();
	float mPercentage = 0f;
	ValueAnimator mAnimator;

	public PercentageCircle( Context context, AttributeSet attrs ) {
		super( context, attrs );

		mProgressPaint = new Paint();
		mProgressPaint.setAntiAlias( true );
		mProgressPaint.setDither( true );
		mProgressPaint.setColor( 0xFF0000FF );

		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias( true );
		mBorderPaint.setDither( true );
		mBorderPaint.setColor( 0xFF888888 );
	}

	/**
	 * Expected to be 0 to 1. No clamping is done.
	 */
	public void setPercentage( float percentage ) {
		mPercentage = percentage;
		invalidate();
	}

	public void setProgressColor( int color ) {
		mProgressPaint.setColor( color );
	}

	public void setBorderColor( int color ) {
		mBorderPaint.setColor( color );
	}

	@Override
	public void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		mRect.right = getWidth();
		mRect.bottom = getHeight();
		// Example: height 200 and 0.25 give top 150, so the bottom quarter is filled.
		mRect.top = (int) ( getHeight() * ( 1f - mPercentage ) );

		// Drawn before clipping so the whole border circle shows. The fill is then drawn over it.
		// Radius is half the width.
		canvas.drawCircle( getWidth() / 2, getHeight() / 2, getWidth() / 2, mBorderPaint );

		// This clip stays in force for the rest of this onDraw.
		canvas.clipRect( mRect );
		canvas.drawCircle( getWidth() / 2, getHeight() / 2, getWidth() / 2, mProgressPaint );
	}

	private ValueAnimator.AnimatorUpdateListener mUpdaterListener = new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate( ValueAnimator animation ) {
			// The value is a Float because the animator was set up with setFloatValues.
			float float1 = (Float) mAnimator.getAnimatedValue();
			setPercentage( float1 );
		}
	};

	/**
	 * Animates to the given percentage
	 * 
	 * @param percentage
	 *            - float value between 0 and 1
	 */
	public void animateTo( float percentage, int delay ) {

		// if already at given percentage, don't animate
		if( mPercentage == percentage )
			return;

		// if animation is currently running, cancel it
		if( mAnimator != null && mAnimator.isRunning() )
			mAnimator.cancel();

		// begin animating...
		mAnimator = new ValueAnimator();
		// Starts from the current percentage, so a cancelled animation continues smoothly from
		// where it stopped.
		mAnimator.setFloatValues( mPercentage, percentage );
		mAnimator.setInterpolator( new AccelerateDecelerateInterpolator() );
		// Total time is 500 ms plus the given delay.
		mAnimator.setDuration( 500 );
		mAnimator.setStartDelay( delay );
		mAnimator.addUpdateListener( mUpdaterListener );
		mAnimator.start();
	}
}
