package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that narrows itself to its items when they all fit in a single row, using the item width set through
 * {@link #setItemWidth(int)}.
 */
public class WrappingGridView extends GridView {
	private int mItemWidth;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public WrappingGridView(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public WrappingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set the width of each element in this view.
	 * 
	 * Used by {@link #onSizeChanged(int, int, int, int)} to determine the number of columns.
	 * 
	 * @param itemWidth
	 */
	public void setItemWidth(int itemWidth) {
		this.mItemWidth = itemWidth;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Shrink to the width of the items when the view has no width yet or all items fit in one row.
		int itemCount = getAdapter().getCount();
		// An adapter and a nonzero item width must be set before the first size change. E.g. w 500
		// and item width 120 give 4 columns; with 3 items that drops to 3 columns, width 360 and
		// one row, so the view shrinks to 360.
		int numCols = Math.max(1, w / mItemWidth);
		if (numCols > itemCount) {
			numCols = itemCount;
		}
		// Round up, so a partly filled second row counts as a row of its own.
		int numRows = Math.max(1, (itemCount + Math.max(1, numCols) - 1) / Math.max(1, numCols));
		int estimatedWidth = numCols * mItemWidth;
		if (w == 0 || (numRows == 1 && w > estimatedWidth)) {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = estimatedWidth;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// The extra layout request is posted so it runs after the current pass rather than
			// inside onSizeChanged.
			setLayoutParams(params);
			// post request layout so height is calculated again
			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}

			});
		}

	}
}
