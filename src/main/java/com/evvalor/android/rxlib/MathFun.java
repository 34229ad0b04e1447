/*
 * Static helpers for float sums, averages and percent conversions, several returned as RxJava
 * Function objects for use with map.
 */
package com.evvalor.android.rxlib;

import io.reactivex.functions.Function;

/**
 * Helper methods for calculating percentages using Rx (mostly for progress bars)
 *
 */
public class MathFun {
    public static Float sumFloat(Object... floats) {
        float sum = 0f;
        // Arguments that are not Numbers, null included, add nothing to the sum.
        for (Object number : floats) {
            if (number instanceof Number) {
                sum += ((Number)number).floatValue();
            }
        }

        return sum;
    }

    public static Float averageFloat(Object ... args) {
        // Divides by every argument, counted or not: (1, "x", 2) gives 3 / 3 = 1.0; with no
        // arguments 0f / 0 yields NaN.
        return sumFloat(args) / args.length;
    }

    public static int asPercent(Float value) {
        // Casting truncates toward zero, so 0.456 becomes 45.6 then 45; a null value throws on
        // unboxing.
        return (int)(value * 100);
    }

    public static Function<Float, Integer> perCent() {
        return
                new Function<Float, Integer>() {
                    @Override
                    public Integer apply(Float input) throws Exception {
                        return (int)(input * 100);
                    }
                };
    }

    /**
     * Given an integer in the range 0 to 100, converts to a float between 0 and 1.
     */
    public static Function<Integer, Float> perCentToFloat() {
        return
                new Function<Integer, Float>() {
                    @Override
                    public Float apply(Integer input) throws Exception {
                        // Float division keeps the fraction: 50 gives 0.5, not the 0 that integer
                        // division would give.
                        return input / 100f;
                    }
                };
    }

    /**
     * Given a long in the range 0 to 100, converts to a float between 0 and 1.
     */
    public static Function<Long, Float> perCentLongToFloat() {
        return
                new Function<Long, Float>() {
                    @Override
                    public Float apply(Long input) throws Exception {
                        return input / 100f;
                    }
                };
    }

    public static Function<Long, Integer> toInt() {
        return
                new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        // Null passes through; values outside the int range keep only their low 32
                        // bits.
                        return aLong != null ? aLong.intValue() : null;
                    }
                };
    }
}
