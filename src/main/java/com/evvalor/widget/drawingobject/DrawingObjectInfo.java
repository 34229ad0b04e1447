/*
 * Holds an object's extra settings as a Properties table of string keys and values and reads them
 * back as typed values. Each typed getter parses the stored text and falls back to the caller's
 * default when the key is absent. clone builds a fresh table from the string entries.
 */
package com.evvalor.widget.drawingobject;

import java.util.Properties;

/**
 * Filename: DrawingObjectInfo.java
 */

public class DrawingObjectInfo extends Properties implements Cloneable
{
    private static final long serialVersionUID = 4521914259608488674L;

    public DrawingObjectInfo() {}

    
    /**
     * Any non-null value goes through Boolean.valueOf, so only text equal to "true", ignoring
     * case, yields true; "1" or "yes" give false rather than the default.
     */
    public Boolean getBooleanProperty(String key, boolean defaultValue)
    {
        String value = getProperty(key);
        if (value != null)
            return Boolean.valueOf(value);
        else
            return Boolean.valueOf(defaultValue);
    }

    /**
     * Both an absent key and unparseable text such as "abc" return the default, the latter by
     * catching NumberFormatException; "2.5" yields 2.5f.
     */
    public Float getFloatProperty(String key, float defaultValue)
    {
        float result;
        try
        {
            String value = getProperty(key);
            if (value != null)
            {
                result = Float.valueOf(value).floatValue();
            }
            else
                result = defaultValue;
        }
        catch (NumberFormatException e)
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Uses the same fallback as the float getter; "3.7" does not parse as an int, so it returns
     * the default.
     */
    public Integer getIntProperty(String key, int defaultValue)
    {
        int result;
        try
        {
            String value = getProperty(key);
            if (value != null)
                result = Integer.valueOf(value).intValue();
            else
                result = defaultValue;
        }
        catch (NumberFormatException e)
        {
            result = defaultValue;
        }

        return result;
    }

    public Long getLongProperty(String key, long defaultValue)
    {
        long result;
        try
        {
            String value = getProperty(key);
            if (value != null)
                result = Long.valueOf(value).longValue();
            else
                result = defaultValue;
        }
        catch (NumberFormatException e)
        {
            result = defaultValue;
        }
        return result;
    }

    @Override
	public DrawingObjectInfo clone()
    {
        DrawingObjectInfo copy = new DrawingObjectInfo();
        
        // stringPropertyNames lists only entries whose key and value are both Strings, so other
        // entries are not copied.
        for (String key: this.stringPropertyNames())
            copy.put(key, this.get(key));
        
        return copy;
    }
}
