package com.evvalor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 
 * Custom LinearLayout that behaves the same as a normal linear layout except
 * that its cross-axis size is fixed to the background's minimum size.
 *
 */
public class ToolBarLayout extends LinearLayout {
	public ToolBarLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// Size the cross axis exactly to the background when it has a minimum size.
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final Drawable bk = this.getBackground();
		// Guard for invalid minimum sizes.
		if (bk != null && bk.getMinimumWidth() != 0 && bk.getMinimumHeight() != 0) {
			final int bkWidth = bk.getMinimumWidth();
			final int bkHeight = bk.getMinimumHeight();

			// Vertical bars fix their width and horizontal bars fix their height. The other axis
			// follows the parent's spec.
			if (getOrientation() == LinearLayout.VERTICAL) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(bkWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(bkHeight, MeasureSpec.EXACTLY));
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
