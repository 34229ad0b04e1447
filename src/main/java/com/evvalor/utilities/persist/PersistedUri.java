/*
 * Stores a Uri as its string form through a PersistedString with no default, and parses it back on
 * read.
 */
package com.evvalor.utilities.persist;

import android.content.Context;
import android.net.Uri;

public class PersistedUri implements Persisted<Uri>
    {
    private final PersistedString mPersistedString;

    public PersistedUri(final Context context, final String key)
        {
        mPersistedString = new PersistedString(context, key);
        }

    @Override
    public void set(final Uri val)
        {
        if (val != null)
            {
            mPersistedString.set(val.toString());
            }
        else
            {
            mPersistedString.set(null);
            }
        }

    @Override
    public Uri get()
        {
        // Returns null when no string is stored. Otherwise it parses the stored text again on each
        // call.
        return (mPersistedString.get() != null) ? Uri.parse(mPersistedString.get()) : null;
        }
    }
