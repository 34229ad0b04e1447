package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * {@link ScrubWheel} that uses a flat 2-dimensional visual style.
 */
public class FlatScrubWheel extends ScrubWheel{

	public FlatScrubWheel(Context context, AttributeSet attrs){
		super(context, attrs);

		// Applied after the base constructor has run.
		setVisualStyle(ScrubWheel.VisualStyle.Flat);
	}
}
