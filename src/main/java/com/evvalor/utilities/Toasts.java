/*
 * Shows Android toast messages through overloads that pair a short or long duration with three
 * kinds of text. The first kind is a format string with arguments, the second is a string resource
 * id and the third is ready text. The resource-id overloads resolve the id through the context
 * before building the toast. The runOnUiThread variants can be called from a background thread and
 * still show the toast from the UI thread. The debug method accepts a message but displays
 * nothing.
 */
package com.evvalor.utilities;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class Toasts {

    public static void showLong(Context context, String text, Object... args) {
        // A '%' in text is read as a format specifier, so unformatted text with one can throw; a
        // call with no args resolves to the plain showLong(Context, String) overload instead.
        String output = String.format(text, args);
        Toast.makeText(context, output, Toast.LENGTH_LONG).show();
    }

    public static void showLong(Context context, int resId) {
        String text = context.getString(resId);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void show(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text, Object... args) {
        String output = String.format(text, args);
        Toast.makeText(context, output, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        String text = context.getString(resId);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showOnUiThreadLong(final Activity activity, final int resId) {
        // runOnUiThread runs the Runnable at once when already on the UI thread, otherwise it
        // posts it to the activity's UI queue.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toasts.showLong(activity, resId);
            }
        });
    }

    public static void showOnUiThread(final Activity activity, final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toasts.show(activity, resId);
            }
        });
    }

    /**
     * Both message and args are discarded, so calls have no effect.
     */
    public static void debug(final Context context, final String message, final Object... args) {
        // Intentionally empty.
    }

}
