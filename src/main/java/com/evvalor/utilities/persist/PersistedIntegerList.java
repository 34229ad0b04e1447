/*
 * Persists a list of ints as separate preference entries: a count under key+"Count" and each
 * element under key plus its index. For example, key "ids" with [5,7] stores idsCount=2, ids0=5
 * and ids1=7. get rebuilds the list from the count, and set rewrites the count and elements in one
 * editor commit.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersistedIntegerList implements Persisted<List<Integer>>
{
    private final Context mContext;
    private final String mKey;

    public PersistedIntegerList(final Context context, final String key, final int... defaultValue)
        {
        mContext = context.getApplicationContext();
        mKey = key;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults are written only when no count entry exists, so a list already stored survives
        // later construction. Empty varargs store a count of 0.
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

    private void storeValue(final SharedPreferences.Editor editor, final int i, final int value)
        {
        editor.putInt(getItemKey(i), value);
        }

    @Override
    public List<Integer> get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.contains(getIndexKey()))
            {
            final List<Integer> list = new ArrayList<>();
            // The stored count decides the length. A missing element entry reads as 0.
            for (int i = 0, count = prefs.getInt(getIndexKey(), 0); i < count; i++)
                {
                list.add(prefs.getInt(getItemKey(i), 0));
                }
            return list;
            }
        else
            {
            // Returns the immutable shared empty list when nothing has been stored.
            return Collections.emptyList();
            }
        }

    @Override
    public void set(final List<Integer> list)
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = prefs.edit();

        int i = 0;
        // Entries beyond the new size are left in place but are never read, because get stops at
        // the stored count. A null element fails when it is unboxed for putInt.
        storeCount(editor, list.size());
        for (Integer val : list)
            {
            storeValue(editor, i, val);
            i++;
            }

        editor.apply();
        }
    }
