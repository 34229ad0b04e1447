/*
 * Looks up a preference object by key for a given context.
 */
package com.evvalor.apps.fuse.knowmia;

import android.content.Context;

import androidx.preference.Preference;

public interface PreferenceProvider {
    Preference getPreference(Context context, String preferenceKey);
}
