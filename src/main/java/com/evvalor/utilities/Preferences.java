package com.evvalor.utilities;

import android.content.Context;
import android.preference.PreferenceScreen;

import java.util.Objects;

/**
 * Helpers for working with Android's Preferences.
 */
public class Preferences {
    private static <Type> Type throwIfNull(final Type pref) {
        Objects.requireNonNull(pref, "Preference not found!");
        return pref;
    }

    /**
     * The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T find(PreferenceScreen prefScreen, String key) {
        return (T) prefScreen.findPreference(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(final PreferenceScreen prefScreen, final int keyStringResId) {
        final Context context = prefScreen.getContext();
        return find(prefScreen, context.getString(keyStringResId));
    }

    /**
     * Essentially a form of {@link Preferences#find} that throws when object isn't found
     */
    public static <T> T findOrThrow(PreferenceScreen prefScreen, String key) {
        return throwIfNull(find(prefScreen, key));
    }

    /**
     * Essentially a form of {@link Preferences#find} that throws when object isn't found
     */
    public static <T> T findOrThrow(PreferenceScreen prefScreen, final int keyStringResId) {
        final Context context = prefScreen.getContext();
        return findOrThrow(prefScreen, context.getString(keyStringResId));
    }
}
