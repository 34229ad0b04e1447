/*
 * Image view that keeps a fixed width-to-height ratio, read from the aspectX and aspectY layout
 * attributes with a 16:9 default. The measuring is handed to a ViewAspectRatioMeasurer. When auto
 * resize is on, each non-null bitmap replaces the ratio with its own.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Convenience wrapper for using ImageView for production aspect ratios.
 *
 */
public class ThumbnailImageView extends ImageView {
	private int mAspectX;
	private int mAspectY;
	
	private ViewAspectRatioMeasurer mRatioMeasurer;
	
	public ThumbnailImageView(final Context context, final AttributeSet attribSet) {
		super(context, attribSet);
		
		// Calculate production specific aspect ratio to determine measured width/height.
		final TypedArray array = context.obtainStyledAttributes(attribSet, R.styleable.ScaledAttrs);
		mAspectX = array.getInteger(R.styleable.ScaledAttrs_aspectX, 16);
		mAspectY = array.getInteger(R.styleable.ScaledAttrs_aspectY, 9);
		// The ratio is a float, so the default 16:9 gives about 1.78.
		mRatioMeasurer = new ViewAspectRatioMeasurer(((float)mAspectX)/((float)mAspectY));
		
		// The TypedArray is recycled only after both values have been read.
		array.recycle();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Let ViewAspectRatioMeasurer handle the measurement.
		mRatioMeasurer.measure(widthMeasureSpec, heightMeasureSpec);
		
		// Taking the measured width/height from ViewAspectRatioMeasurer.
		setMeasuredDimension(mRatioMeasurer.getMeasuredWidth(), mRatioMeasurer.getMeasuredHeight());
	}
	
	private boolean mAutoResize = false;
	
	public void setAutoResize(boolean autoResize) {
		mAutoResize = autoResize;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap keeps the current ratio. A 400×300 bitmap gives 400/300 ≈ 1.33.
		if( mAutoResize && bm != null) {
			mAspectX = bm.getWidth();
			mAspectY = bm.getHeight();
			mRatioMeasurer = new ViewAspectRatioMeasurer(((float)mAspectX)/((float)mAspectY));
			// onMeasure only runs in a layout pass, so without this request the view keeps its old
			// size until something else triggers a layout.
			requestLayout();
		}
		
		super.setImageBitmap(bm);
	}
}
