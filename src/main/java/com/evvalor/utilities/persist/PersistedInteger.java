/*
 * Stores a nullable Integer under one key in the default SharedPreferences. Writing null removes
 * the key. Reads return the stored int when the key exists, and the constructor's default, which
 * may itself be null, otherwise.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PersistedInteger implements Persisted<Integer>
    {
    private final Context mContext;
    private final String mKey;
    private final Integer mDefaultValue;

    public PersistedInteger(final Context context, final String key, final Integer defaultValue)
        {
        mContext = context.getApplicationContext();
        mKey = key;
        mDefaultValue = defaultValue;
        }

    public String getKey()
        {
        return mKey;
        }

    public Integer getDefaultValue()
        {
        return mDefaultValue;
        }

    @Override
    public void set(final Integer val)
        {
        // A null cannot be stored as an int, so null deletes the entry and get then falls back to
        // the default.
        if (val != null)
            {
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .edit()
                    .putInt(mKey, val)
                    .apply();
            }
        else
            {
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .edit()
                    .remove(mKey)
                    .apply();
            }
        }

    @Override
    public Integer get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.contains(mKey))
            {
            // The key is known to exist here, so this fallback only fills getInt's primitive
            // parameter. Mapping a null default to 0 avoids unboxing null.
            final int defaultValue = getDefaultValue() != null ? getDefaultValue() : 0;
            return prefs.getInt(mKey, defaultValue);
            }
        return getDefaultValue();
        }
    }
