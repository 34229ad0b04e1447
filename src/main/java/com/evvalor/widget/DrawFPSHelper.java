package com.evvalor.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * 
 * Helper class to determine your views FPS.
 * Pass the view to the constructor, call start() and call draw(Canvas)
 * from the view's drawing to show fps updated every second.
 * 
 * NOTE: this is a developer helper class.
 * 
 */
public class DrawFPSHelper {
	private View mView;
	private Paint mDebugPaint;
	
	private long mStartTime = -1L;
	private int mCounter;
	
	private int mFps = 0;
	
	public DrawFPSHelper(final View view) {
		mView = view;	
		
		mDebugPaint = new Paint();
		mDebugPaint.setColor(Color.RED);
		mDebugPaint.setTextSize(32);		
	}
	
	public void start() {		
		// The runnable reposts itself after each invalidate, so the view redraws continuously.
		// Nothing in this class removes it.
		mView.post(new Runnable() {
			public void run() {
				mView.invalidate();
				mView.post(this);
			}
		});
	}
	
	public void draw(final Canvas canvas) {		
		if( mStartTime < 0 ){
			mStartTime = SystemClock.elapsedRealtime();
			mCounter = 0;
		}
		
		long nowTime = SystemClock.elapsedRealtime();
		long elapsedTime = nowTime - mStartTime;		
	
		// Shows the count from the previous window, so it reads 0 until the first second has
		// passed.
		canvas.drawText(mFps + " fps", 32, 32, mDebugPaint);
		
		// The frame that closes a window starts the next one. For example, 60 draws before the
		// window passes 1000 ms show "60 fps".
		if (elapsedTime > 1000) {
			mStartTime = nowTime;
			mFps = mCounter;
			mCounter = 0;
		}
		
		mCounter++;
	}
}
