/*
 * Stores a whole Set of strings under one key with putStringSet. Each set call replaces the stored
 * set rather than merging into it. Reads return the stored set, or the default given at
 * construction when the key is absent.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;

/**
 * Persistence for String Sets to {@link android.content.SharedPreferences}.
 *
 * Note: calling {@link #set(java.util.Set)} replaces the previous set!
 */
public class PersistedStringSet
    implements Persisted<Set<String>>
    {
    private final Context mContext;
    private final String mKey;
    private final Set<String> mDefault;

    public PersistedStringSet(Context context, String key)
        {
        // The default is the shared immutable empty set, so callers must not add to what get
        // returns in this case.
        this(context, key, Collections.<String>emptySet());
        }

    public PersistedStringSet(Context context, String key, Set<String> defaultVal)
        {
        mContext = context.getApplicationContext();
        mKey = key;
        mDefault = defaultVal;
        }

    @Override
    public void set(final Set<String> val)
        {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putStringSet(mKey, val)
                .apply();
        }

    @Override
    public Set<String> get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns the same mDefault instance passed to the constructor when the key is missing,
        // not a copy.
        return prefs.getStringSet(mKey, mDefault);
        }
    }
