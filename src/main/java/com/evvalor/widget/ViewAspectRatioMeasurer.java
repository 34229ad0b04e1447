package com.evvalor.widget;

import android.view.View;

/**
 * Computes view dimensions that keep a given aspect ratio within the given measureSpecs.
 */
public class ViewAspectRatioMeasurer {

	/**
	 * Width divided by height.
	 */
	private double aspectRatio;
	
	private Integer measuredWidth = null;
	
	private Integer measuredHeight = null;
	
	/**
	 * Create an ViewAspectRatioMeasurer with the given aspect ratio.
	 * 
	 * @param aspectRatio aspect ratio in width/height. Ex: a square aspect ratio is 1.0
	 */
	public ViewAspectRatioMeasurer(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	/**
	 * Create a measurer based on two dimensions. 
	 * 
	 * @param width
	 * @param height
	 */
	public ViewAspectRatioMeasurer(int width, int height) {
		// E.g. 16 and 9 give about 1.778. A height of 0 gives an infinite ratio.
		this.aspectRatio = (float) width / height;
	}

	/**
	 * Get the correct or "best" measurements for this View. 
	 * 
	 * @param widthMeasureSpec
	 * 
	 * @param heightMeasureSpec
	 * 
	 */
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		measure(widthMeasureSpec, heightMeasureSpec, aspectRatio);
	}

	/**
	 * Get the correct dimensions of the view that matches the widthMeasureSpec, heightMeasureSpec, and aspectRatio.
	 * 
	 * @param widthMeasureSpec
	 *            the horizontal measureSpec bound from a layout manager.
	 * @param heightMeasureSpec
	 *            the vertical measureSpec bound from a layout manager.
	 * @param aspectRatio
	 *            the desired aspect ratio or width/height
	 */
	public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
		// An UNSPECIFIED dimension is treated as unbounded.
		int measuredWidth = Integer.MAX_VALUE;
		int measuredHeight = Integer.MAX_VALUE;

		if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
			measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		}
		if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
			measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		}

		// If we have 'exact' measurespecs (i.e. both are constant sized, as opposed to undefined (unbounded) or at-most bounds), then just use 
		// those raw values. 
		if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY && View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
			// When both specs are exact, the ratio is ignored.
			this.measuredWidth = measuredWidth;
			this.measuredHeight = measuredHeight;
		}

		// Pegged on height, scale the width. 
		else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
			// The height can end up below the exact height when the width is the tighter limit.
			// E.g. an exact height of 300, a width of at most 500 and ratio 2 give 500x250.
			this.measuredWidth = (int) Math.min(measuredWidth, measuredHeight * aspectRatio);
			this.measuredHeight = (int) (this.measuredWidth / aspectRatio);
		}
		
		// Pegged on width, scale the height
		else if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
			this.measuredHeight = (int) Math.min(measuredHeight, measuredWidth / aspectRatio);
			this.measuredWidth = (int) (this.measuredHeight * aspectRatio);
		}


		// Neither measureSpec is exact. There is more width than the ratio needs, so keep the height and scale the width.
		else if (measuredWidth > measuredHeight * aspectRatio) {
			// E.g. at most 1000 wide and 300 high at ratio 2 give 600x300.
			this.measuredHeight = measuredHeight; 
			this.measuredWidth = (int) (this.measuredHeight * aspectRatio);
		}
		
		// Width is the limiting dimension, so keep the width and scale the height.
		else {
			this.measuredWidth = measuredWidth;
			this.measuredHeight = (int) (measuredWidth / aspectRatio);
		}
	}

	/**
	 * Get the measured width of this View as determined from the last measure(int,int) call.
	 * 
	 * @return the measured width
	 */
	public int getMeasuredWidth() {
		// These stay null until the first measure() call.
		if (measuredWidth == null) {
			throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
		}
		return measuredWidth.intValue();
	}

	/**
	 * Get the measured height of this View as determined from the last measure(int,int) call.
	 * 
	 * @return the measured height
	 */
	public int getMeasuredHeight() {
		if (measuredHeight == null) {
			throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
		}
		return measuredHeight.intValue();
	}

}
