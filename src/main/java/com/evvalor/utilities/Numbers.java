package com.evvalor.utilities;

public class Numbers {

    public static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * @return value limited to min..max; min wins when max is below it.
     */
    public static int bound(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * @return -1, 0 or 1.
     */
    public static int sign(int value) {
        return Integer.signum(value);
    }
}
