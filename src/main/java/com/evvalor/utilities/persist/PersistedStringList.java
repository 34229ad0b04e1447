/*
 * Persists a list of strings as a count under key+"Count" plus one string entry per index at
 * key+i. For example, key "tags" with ["a","b"] gives tagsCount=2, tags0="a" and tags1="b". get
 * rebuilds the list by walking indexes up to the stored count. set writes a fresh count and all
 * elements through a single editor.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersistedStringList implements Persisted<List<String>>
{
    private final Context mContext;
    private final String mKey;

    public PersistedStringList(final Context context, final String key, final String... defaultValue)
        {
        mContext = context.getApplicationContext();
        mKey = key;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Seeds the defaults only when no count exists yet, so reconstructing never replaces saved
        // data. No varargs means a stored count of 0.
        if (!prefs.contains(getIndexKey()))
            {
            final SharedPreferences.Editor editor = prefs.edit();
            storeCount(editor, defaultValue.length);
            for (int i = 0; i < defaultValue.length; i++)
                {
                storeValue(editor, i, defaultValue[i]);
                }
            editor.apply();
            }
        }

    public String getIndexKey()
        {
        return mKey + "Count";
        }

    public String getItemKey(final int i)
        {
        return mKey + Integer.toString(i);
        }

    private void storeCount(final SharedPreferences.Editor editor, final int value)
        {
        editor.putInt(getIndexKey(), value);
        }

    private void storeValue(final SharedPreferences.Editor editor, final int i, final String value)
        {
        editor.putString(getItemKey(i), value);
        }

    @Override
    public List<String> get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.contains(getIndexKey()))
            {
            final List<String> list = new ArrayList<>();
            for (int i = 0, count = prefs.getInt(getIndexKey(), 0); i < count; i++)
                {
                // A missing element entry comes back as an empty string, so the list keeps its
                // stored length.
                list.add(prefs.getString(getItemKey(i), ""));
                }
            return list;
            }
        else
            {
            // Returns the immutable empty list when no count has ever been stored.
            return Collections.emptyList();
            }
        }

    @Override
    public void set(final List<String> list)
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = prefs.edit();

        int i = 0;
        // Old entries at indexes past the new size remain in preferences, but get ignores them
        // because it reads only count entries.
        storeCount(editor, list.size());
        for (String val : list)
            {
            storeValue(editor, i, val);
            i++;
            }

        editor.apply();
        }
    }
