package com.evvalor.widget;

import android.view.View;

/**
 * This class facilitates bounding the dimensions of a view. It allows a view to indicate a maximum height and width that will be enforced when
 * the view is measured. If a view is given a measureSpec that is not EXACTLY and whose size is larger than the maximum, then the measureSpec is
 * replaced by an EXACTLY measureSpec of the maximum dimension.
 * 
 * A view uses this class as a helper through #setMaxHeight(int), #setMaxWidth(int), #getHeightMeasureSpec(int) and #getWidthMeasureSpec(int).
 */
public class ViewBounder {

	/**
	 * The view that corresponds with these bounds.
	 */
	View mView;

	/**
	 * The Maximum height for this view; it will be this big at a maximum. If this is null, no maximum is being enforced.
	 */
	Integer mMaxHeight = null;

	/**
	 * The Maximum width for this view; it will be this big at a maximum. If this is null, no maximum is being enforced.
	 */
	Integer mMaxWidth = null;

	/**
	 * Constructor
	 * 
	 * Needs a View to be able to call view.requestLayout()
	 * 
	 * @param v
	 */
	ViewBounder(View v) {
		// The view is needed so a new layout can be requested whenever a bound changes.
		this.mView = v;
	}

	/**
	 * Set the maximum height to bound this View to.
	 * 
	 * @param maxHeight
	 */
	public void setMaxHeight(int maxHeight) {
		this.mMaxHeight = maxHeight;
		// Requesting layout makes the new bound take effect at the next measure pass.
		mView.requestLayout();
	}

	/**
	 * Set the maximum width to bound this View to.
	 * 
	 * @param maxWidth
	 */
	public void setMaxWidth(int maxWidth) {
		this.mMaxWidth = maxWidth;
		mView.requestLayout();
	}

	/**
	 * Clear the maximum height and allow the view to grow as big as we want.
	 */
	public void clearMaximumHeight() {
		mMaxHeight = null;
		mView.requestLayout();
	}

	/**
	 * Clear the maximum width and allow the view to grow as big as we want.
	 */
	public void clearMaximumWidth() {
		mMaxWidth = null;
		mView.requestLayout();
	}

	/**
	 * Returns an EXACTLY measureSpec of maxBound if maxBound is not null, the measureSpec's mode is not EXACTLY and its size is larger than
	 * maxBound. Otherwise the given measureSpec is returned unchanged.
	 * 
	 * @param measureSpec
	 *            The measureSpec direct from a measure request. Used in conjunction with maxBound to produce a new MeasureSpec.
	 * @param maxBound
	 *            The maximum bound allowed in the measureSpec returned.
	 * @return The measureSpec to use for measuring.
	 */
	protected int getBoundedMeasureSpec(int measureSpec, Integer maxBound) {
		int mode = View.MeasureSpec.getMode(measureSpec);
		int size = View.MeasureSpec.getSize(measureSpec);

		// This only ever shrinks. An EXACTLY spec passes through even above the bound, and a spec
		// at or below the bound is untouched. E.g. AT_MOST 800 with a bound of 500 becomes EXACTLY
		// 500, so the view fills the bound instead of wrapping, while AT_MOST 400 stays as is.
		if (maxBound != null && mode != View.MeasureSpec.EXACTLY && size > maxBound) {
			measureSpec = View.MeasureSpec.makeMeasureSpec(maxBound, View.MeasureSpec.EXACTLY);
		}
		return measureSpec;
	}

	/**
	 * Get the correct value for a measureSpec to override the View#onMeasure(int,int) imposed value.
	 * 
	 * @param measureSpec
	 *            is the width MeasureSpec from a call from View#onMeasure(int,int)
	 * @return the given measureSpec if no bounding is necessary, otherwise an exact width measureSpec of the maximum allowable size.
	 */
	public int getWidthMeasureSpec(int measureSpec) {
		return getBoundedMeasureSpec(measureSpec, mMaxWidth);
	}

	/**
	 * Get the correct value for a measureSpec to override the View#onMeasure(int,int) imposed value.
	 * 
	 * @param measureSpec
	 *            is the height MeasureSpec from a call from View#onMeasure(int,int)
	 * @return the given measureSpec if no bounding is necessary, otherwise an exact height measureSpec of the maximum allowable size.
	 */
	public int getHeightMeasureSpec(int measureSpec) {
		return getBoundedMeasureSpec(measureSpec, mMaxHeight);
	}

}
