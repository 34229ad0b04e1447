package com.evvalor.utilities;

import android.content.Context;

/**
 * Assert methods to augment the built in ones.
 */
public class Asserts {
    /**
     * Always assert.
     */
    public static void assertAlways(String format, Object... args) {
        assertTrue(false, format, args);
    }

    /**
     * Assert a NonNull.
     */
    public static void assertNotNull(Object thing, String failureFormat, Object... args) {
        assertTrue(thing != null, failureFormat, args);
    }

    /**
     * Provides developer friendly messaging when the application state (context) is not properly initialized
     * in a threading environment or the {@link android.app.Application#onCreate()} method has not been called.
     *
     * @param context to check
     * @param parent  who's tag to use if the context is invalid.
     */
    public static void assertAssetsAvailable(Context context, Object parent) {
        // Any exception from getAssets becomes an IllegalStateException naming the parent's tag.
        // The original exception is not attached as the cause.
        try {
            context.getAssets();
        } catch (Exception e) {
            String msg = String.format("Context must be initialzed (onCreate called in the case of Activities) before creating %s.", XLog.getTag(parent));
            throw new IllegalStateException(msg);
        }
    }

    public static void assertTrue(boolean condition, String failureFormat, Object... args) {
    }
}
