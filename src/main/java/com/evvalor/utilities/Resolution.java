/*
 * Holds an immutable width and height, unboxed from the Integer arguments, plus an optional name
 * that toString returns in place of the "Resolution: WxH" text.
 */
package com.evvalor.utilities;

public class Resolution {
    private final int mWidth;
    private final int mHeight;
    private final String mFriendlyName;

    /**
     * A null width or height throws NullPointerException when it is unboxed into the int fields.
     */
    public Resolution(Integer width, Integer height) {
        this(width, height, null);
    }

    public Resolution(Integer width, Integer height, String friendlyName) {
        mWidth = width;
        mHeight = height;
        mFriendlyName = friendlyName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override public String toString() {
        if (mFriendlyName == null) {
            return String.format("Resolution: %dx%d", mWidth, mHeight);
        } else {
            return mFriendlyName;
        }
    }
}
