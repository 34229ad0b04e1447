/*
 * Converts sizes between pixels, dp and sp using the context's display metrics. Each constant
 * overrides all three float conversions, so the throwing float methods on the enum body are not
 * reached through PX, DP or SP. The int overloads delegate to the float versions and cast the
 * result, which truncates toward zero.
 */
package com.evvalor.utilities;

import android.content.Context;
import android.util.TypedValue;

public enum ScaleUnit {
    PX {
        @Override public float toPx(Context context, float px) {
            return px;
        }
        @Override public float toDp(Context context, float px) {
            return px / density(context);
        }
        @Override public float toSp(Context context, float px) {
            return px / scaledDensity(context);
        }
    },
    DP {
        @Override public float toPx(Context context, float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics());
        }
        @Override public float toDp(Context context, float dp) {
            return dp;
        }
        @Override public float toSp(Context context, float dp) {
            // Going through pixels: dp times density gives px, and px divided by scaledDensity
            // gives sp.
            return dp * density(context) / scaledDensity(context);
        }
    },
    SP {
        @Override public float toPx(Context context, float sp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                    context.getResources().getDisplayMetrics());
        }
        @Override public float toDp(Context context, float sp) {
            // sp times scaledDensity gives px, and px divided by density gives dp.
            return sp * scaledDensity(context) / density(context);
        }
        @Override public float toSp(Context context, float sp) {
            return sp;
        }
    };
    
    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    
    private static float scaledDensity(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * The cast drops the fraction: with density 1.5, DP.toPx(context, 3) is 4.5 as a float and
     * returns 4.
     */
    public int toPx(Context context, int size) {
        return (int) toPx(context, (float) size);
    }
    public float toPx(Context context, float size) {
        throw new AbstractMethodError();
    }

    public int toDp(Context context, int size) {
        return (int) toDp(context, (float) size);
    }

    public float toDp(Context context, float size) {
        throw new AbstractMethodError();
    }

    public int toSp(Context context, int size) {
        return (int) toSp(context, (float) size);
    }

    public float toSp(Context context, float size) {
        throw new AbstractMethodError();
    }
}
