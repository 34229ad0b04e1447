package com.evvalor.utilities;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels through {@link ScaleUnit#DP}.
 */
public class PixelCalculator {

    /**
     * The fraction is dropped, as {@link ScaleUnit}'s int conversions do.
     */
    public static int convertDipToPixels(Context context, float dips) {
        return (int) ScaleUnit.DP.toPx(context, dips);
    }
}
