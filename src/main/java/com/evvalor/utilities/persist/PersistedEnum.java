/*
 * Stores an enum constant by its name() through a PersistedString under the same key. It reads the
 * value back with Enum.valueOf on the supplied class. Renaming a constant makes stored values of
 * the old name unreadable.
 */
package com.evvalor.utilities.persist;

import android.content.Context;

public class PersistedEnum<T extends Enum> implements Persisted<T>
    {
    private final PersistedString mPersistedString;
    private final Class<T> mClass;

    public PersistedEnum(final Class<T> clz, final Context context, final String key)
        {
        mClass = clz;
        mPersistedString = new PersistedString(context, key);
        }

    public PersistedEnum(final Class<T> clz, final Context context, final String key, final T defaultValue)
        {
        mClass = clz;
        mPersistedString = new PersistedString(context, key, defaultValue.name());
        }

    @Override
    public void set(final T val)
        {
        mPersistedString.set(val.name());
        }

    @Override
    public T get() throws IllegalArgumentException
        {
        final String name = mPersistedString.get();
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        // With no stored value and no default, the name is null and valueOf throws as well.
        return (T) Enum.valueOf(mClass, name);
        }
    }
