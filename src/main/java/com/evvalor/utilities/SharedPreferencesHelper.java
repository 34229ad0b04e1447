/*
 * Static wrappers that open a private SharedPreferences file by its id and read, write or remove
 * one key per call. Getters return the given default when the key is absent. Every write goes
 * through an editor and apply(), so the change is visible to later reads in this process right
 * away and reaches disk asynchronously. The increment and decrement helpers combine a getter and a
 * setter into one read-then-write sequence.
 */
package com.evvalor.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPreferencesHelper {
    /**
     * True whenever the key is present, whatever type its stored value has.
     */
    public static boolean keyExists(Context context, String prefsId, String key) {
        return context
            .getSharedPreferences(prefsId, Context.MODE_PRIVATE)
            .contains(key);
    }

    public static boolean getBoolean(
        Context context, String prefsId, String key, boolean defaultValue
    ) {
        // A key that holds a non-boolean value makes SharedPreferences throw ClassCastException
        // instead of returning the default.
        return context
            .getSharedPreferences(prefsId, Context.MODE_PRIVATE)
            .getBoolean(key, defaultValue);
    }

    public static void setBoolean(
        Context context, String prefsId, String key, boolean value
    ) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory copy first, so a getBoolean right after this sees the new
        // value.
        editor.apply();
    }

    public static int getInt(Context context, String prefsId, String key, int defaultValue) {
        return context
            .getSharedPreferences(prefsId, Context.MODE_PRIVATE)
            .getInt(key, defaultValue);
    }

    public static void setInt(Context context, String prefsId, String key, int value) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * If the key is absent, counting starts from defaultValue: with default 5 this stores and
     * returns 6. At Integer.MAX_VALUE the ++ wraps to Integer.MIN_VALUE.
     */
    public static int incrementAndGetInt(
            Context context, String prefsId, String key, int defaultValue) {
        int increment = getInt(context, prefsId, key, defaultValue);
        increment++;
        setInt(context, prefsId, key, increment);
        return increment;
    }

    public static int decrementAndGetInt(
            Context context, String prefsId, String key, int defaultValue) {
        int decrement = getInt(context, prefsId, key, defaultValue);
        // Floors at zero: a stored 0 stays 0, and a stored -3 becomes 0. An absent key with
        // default 0 writes 0, which creates the key.
        decrement = Math.max(0, --decrement);
        setInt(context, prefsId, key, decrement);
        return decrement;
    }


    public static long incrementAndGetLong(
            Context context, String prefsId, String key, long defaultValue) {
        // Same read, add one, write sequence as incrementAndGetInt, on a long value.
        long increment = getLong(context, prefsId, key, defaultValue);
        increment++;
        setLong(context, prefsId, key, increment);
        return increment;
    }

    public static long decrementAndGetLong(
            Context context, String prefsId, String key, long defaultValue) {
        long decrement = getLong(context, prefsId, key, defaultValue);
        // Floored at zero like decrementAndGetInt: a stored 1 becomes 0, and a stored 0 stays 0.
        decrement = Math.max(0, --decrement);
        setLong(context, prefsId, key, decrement);
        return decrement;
    }

    public static long getLong(Context context, String prefsId, String key, long defaultValue) {
        return context
            .getSharedPreferences(prefsId, Context.MODE_PRIVATE)
            .getLong(key, defaultValue);
    }

    public static void setLong(Context context, String prefsId, String key, long value) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getString(Context context, String prefsId, String key, String defaultValue) {
        return context
            .getSharedPreferences(prefsId, Context.MODE_PRIVATE)
            .getString(key, defaultValue);
    }

    public static void setString(Context context, String prefsId, String key, String value) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The id is the preferences file name, the same as prefsId in the other methods.
     */
    public static void setStringSet(
            Context context, String id, String key, Set<String> value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(id, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static Set<String> getStringSet(
            Context context, String id, String key, Set<String> defaultValue) {
        return context
                .getSharedPreferences(id, Context.MODE_PRIVATE)
                .getStringSet(key, defaultValue);
    }

    public static void remove(Context context, String prefsId, String key) {
        // Removing an absent key leaves the file unchanged; later getters return their defaults.
        context
            .getSharedPreferences(prefsId, Context.MODE_PRIVATE)
            .edit()
            .remove(key)
            .apply();
    }

    public static void clear(Context context, String prefsId) {
        // Removes every key in that one preferences file; other files are untouched.
        context
            .getSharedPreferences(prefsId, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();
    }
}
