package com.evvalor.widget;

import android.content.Context;
import android.view.View;

/**
 * 
 * View that displays a solid color.
 *
 */
public class SolidColorView extends View {

	/** Simplified constructor to create a view with the specified background color. */
	public SolidColorView(final Context context, final int color) {
		super(context);
		// color is an ARGB int, not a resource id.
		setBackgroundColor(color);
	}
}
