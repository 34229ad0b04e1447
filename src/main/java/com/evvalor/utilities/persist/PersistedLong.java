/*
 * Stores a Long under one key in the default SharedPreferences. The value is returned when the key
 * exists, and the constructor's default, possibly null, otherwise.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Persistence for longs to {@link android.content.SharedPreferences}.
 */
public class PersistedLong implements Persisted<Long>
    {
    private final Context mContext;
    private final String mKey;
    private final Long mDefaultValue;

    public PersistedLong(final Context context, final String key, final Long defaultValue)
        {
        mContext = context.getApplicationContext();
        mKey = key;
        mDefaultValue = defaultValue;
        }

    public String getKey()
        {
        return mKey;
        }

    public Long getDefaultValue()
        {
        return mDefaultValue;
        }

    @Override
    public void set(final Long val)
        {
        // val must be non-null, because putLong takes a primitive long and the argument is
        // unboxed.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putLong(mKey, val)
                .apply();
        }

    @Override
    public Long get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.contains(mKey))
            {
            // The key exists on this path, so the fallback only satisfies getLong's primitive
            // parameter. Using 0 keeps a null default from being unboxed.
            final long defaultValue = (getDefaultValue() != null ? getDefaultValue() : 0l);
            return prefs.getLong(mKey, defaultValue);
            }
        return getDefaultValue();
        }
    }
