package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Persistence for Strings to {@link android.content.SharedPreferences}.
 */
public class PersistedString implements Persisted<String>, TextWatcher
    {
    /**
     * This class can also be added as a TextWatcher to an EditText so that every edit is saved.
     */
    private final Context mContext;
    private final String mKey;
    private final String mDefaultValue;

    /**
     * Constructor with no default value.
     */
    public PersistedString(final Context context, final String key)
        {
        this(context, key, null);
        }

    /**
     * Constructor with default value.
     */
    public PersistedString(final Context context, final String key, final String defaultValue)
        {
        this(context, key, defaultValue, false);
        }

    /**
     * Constructor with default value and option to persist the default value immediately while setting up.
     */
    public PersistedString(final Context context, final int keyId, final String defaultValue, final boolean persistDefault)
        {
        this(context, context.getString(keyId), defaultValue, persistDefault);
        }

    /**
     * Constructor with default value and option to persist the default value immediately while setting up.
     */
    public PersistedString(final Context context, final String key, final String defaultValue, final boolean persistDefault)
        {
        mContext = context.getApplicationContext();
        mKey = key;
        mDefaultValue = defaultValue;

        // The default is written only when the key is absent. A null default passed to putString
        // acts as remove, so nothing is stored.
        if(persistDefault)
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

    /**
     * This is the default value baked in at initialization, not the value currently in SharedPreferences.
     */
    public String getDefaultValue()
        {
        return mDefaultValue;
        }

    @Override
    public void set(final String val)
        {
        // Passing null removes the key, so get() then returns mDefaultValue.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putString(mKey, val)
                .apply();
        }

    @Override
    public String get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default is returned only when the key is absent, and it may be null.
        return prefs.getString(mKey, getDefaultValue());
        }

    /**
     * Configure a persisted string to accept EditText widget updates.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
        {
        // do nothing
        }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
        // do nothing
        }

    /**
     * The whole current text is written after every edit, each time through apply().
     */
    @Override
    public void afterTextChanged(final Editable s)
        {
        set(s.toString());
        }
    }
