/*
 * Builds a color filter with saturation set to zero so drawn colors render gray; instances come
 * only from create().
 */
package com.evvalor.utilities;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class GrayscaleColorFilter extends ColorMatrixColorFilter {

	private GrayscaleColorFilter(ColorMatrix matrix) {
		super(matrix);
	}

	public static GrayscaleColorFilter create() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		return new GrayscaleColorFilter(matrix);
	}

}
