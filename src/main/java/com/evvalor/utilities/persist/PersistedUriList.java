/*
 * Persists a list of Uris as a count under key+"Count" plus each Uri's string form under
 * key+index. Unlike the other list classes, it writes no defaults at construction, so get yields
 * the empty list until set is first called.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersistedUriList implements Persisted<List<Uri>>
{
    private final Context mContext;
    private final String mKey;

    public PersistedUriList(final Context context, final String key)
        {
        mContext = context.getApplicationContext();
        mKey = key;
        }

    public String getIndexKey()
        {
        return mKey + "Count";
        }

    public String getItemKey(final int i)
        {
        return mKey + Integer.toString(i);
        }

    @Override
    public List<Uri> get()
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.contains(getIndexKey()))
            {
            final List<Uri> list = new ArrayList<>();
            for (int i = 0, count = prefs.getInt(getIndexKey(), 0); i < count; i++)
                {
                final String uri = prefs.getString(getItemKey(i), null);
                // Skips any index with no stored string, so the returned list can be shorter than
                // the stored count.
                if (uri != null)
                    {
                    list.add(Uri.parse(uri));
                    }
                }
            return list;
            }
        else
            {
            // Returns the immutable empty list when no count has been stored.
            return Collections.emptyList();
            }
        }

    @Override
    public void set(final List<Uri> list)
        {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = prefs.edit();

        // Entries left from a longer earlier list stay in storage but fall outside the new count,
        // so get ignores them.
        editor.putInt(getIndexKey(), list.size());
        int i = 0;
        for (final Uri uri : list)
            {
            editor.putString(getItemKey(i), uri.toString());
            i++;
            }

        editor.apply();
        }
    }
