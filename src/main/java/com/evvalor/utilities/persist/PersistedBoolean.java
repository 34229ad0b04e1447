/*
 * Stores one boolean under a string key in the app's default SharedPreferences. Reads fall back to
 * a default held in memory until something is written. If asked, the constructor writes that
 * default straight away. toggle reads the current value and then writes its inverse.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PersistedBoolean implements Persisted<Boolean>
    {
    private final Context mContext;
    private final String mKey;
    private final boolean mDefaultValue;

    public PersistedBoolean(final Context context, final String key, final boolean defaultValue)
        {
        this(context, key, defaultValue, false);
        }

    public PersistedBoolean(final Context context, final String key)
        {
        this(context, key, false);
        }

    /**
     * Resolves the key from a string resource before delegating.
     */
    public PersistedBoolean(final Context context, final int resourceId, final boolean defaultValue, final boolean persistDefaultValue)
        {
        this(context, context.getString(resourceId), defaultValue, persistDefaultValue);
        }

    public PersistedBoolean(final Context context, final String key, final boolean defaultValue, final boolean persistDefaultValue)
        {
        mContext = context.getApplicationContext();
        mKey = key;
        mDefaultValue = defaultValue;

        // Writes the default only when the key is absent, so a value already stored is never
        // overwritten when a new instance is built.
        if(persistDefaultValue)
            {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            if(!prefs.contains(key))
                {
                set(defaultValue);
                }
            }
        }

    public String getKey()
        {
        return mKey;
        }

    public void toggle()
        {
        set(!get());
        }

    @Override
    public void set(final Boolean val)
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit()
                .putBoolean(mKey, val)
                .apply();
        }

    @Override
    public Boolean get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The contains check is what makes mDefaultValue apply, so the false passed to getBoolean
        // is never returned for a missing key.
        return prefs.contains(mKey) ? prefs.getBoolean(mKey, false) : mDefaultValue;
        }
    }
