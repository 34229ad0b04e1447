package com.evvalor.android.loglib;

/**
 * Gets the current Boolean if the application is being run in debug mode.
 *
 */
public class RunConfig {
    /**
     * Starts false, so Lg.x logs nothing until setIsDebug(true) is called.
     */
    private static boolean sIsDebug = false;

    /**
     * Indicates whether the app is being run in debug mode.
     */
    public static boolean isDebug() {
        return sIsDebug;
    }

    public static void setIsDebug(boolean isDebug) {
        sIsDebug = isDebug;
    }
}
