/*
 * Builds color filters that multiply each pixel of a drawn image by one color, tinting it toward
 * that color. Every overload ends in the single-int version, and the Context ones take their color
 * from the app's color resources.
 */
package com.evvalor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class ColorFilters {
	public static ColorFilter getColorFilter(final int androidColor) {
		return new PorterDuffColorFilter(androidColor, PorterDuff.Mode.MULTIPLY);
	}
	
	public static ColorFilter getColorFilter(final int r, final int g, final int b) {
		// Color.rgb sets alpha to 255, so (255, 128, 0) gives 0xFFFF8000.
		return getColorFilter(Color.rgb(r, g, b));
	}
	
	public static ColorFilter getRedColorFilter(final Context ctx) {
		return getColorFilter(ctx.getResources().getColor(R.color.CERed));
	}
	
	public static ColorFilter getGreenColorFilter(final Context ctx) {
		return getColorFilter(ctx.getResources().getColor(R.color.CEGreen));
	}
	
	public static ColorFilter getBlueColorFilter(final Context ctx) {
		return getColorFilter(ctx.getResources().getColor(R.color.CEBlue));
	}
	
	public static ColorFilter getYellowColorFilter(final Context ctx) {
		return getColorFilter(ctx.getResources().getColor(R.color.CEYellow));
	}
}
