package com.evvalor.android.drawlib.drawingobject;

import java.util.Properties;

/**
 * This is a dictionary that can be serialized to disk as a part of a DrawingObject. It allows for
 * clients of the library to store arbitrary amounts of information in an object and have it be
 * persisted when saved to disk.
 */
public class DrawingObjectInfo extends Properties implements Cloneable {

    private static final long serialVersionUID = 4521914259608488674L;

    /**
     * A stored value other than "true" (ignoring case) returns false, not the default.
     */
    public Boolean getBooleanProperty(String key, boolean defaultValue) {
        String s = getProperty(key);
        if (s != null) {
            return Boolean.valueOf(s);
        }
        return defaultValue;
    }

    /**
     * A missing or unparsable value returns the default.
     */
    public Float getFloatProperty(String key, float defaultValue) {
        try {
            String s = getProperty(key);
            if (s != null) {
                return Float.valueOf(s);
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    public Integer getIntProperty(String key, int defaultValue) {
        try {
            String s = getProperty(key);
            if (s != null) {
                return Integer.valueOf(s);
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    public Long getLongProperty(String key, long defaultValue) {
        try {
            String s = getProperty(key);
            if (s != null) {
                return Long.valueOf(s);
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    @Override
    public DrawingObjectInfo clone() {
        DrawingObjectInfo info = new DrawingObjectInfo();
        for (String s : stringPropertyNames()) {
            info.put(s, this.get(s));
        }
        return info;
    }
}
