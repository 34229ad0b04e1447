/*
 * RectF with area and width-to-height helpers; a 4 by 2 rect gives area 8 and aspect 2.
 */
package com.evvalor.utilities;

import android.graphics.RectF;

public class XRectF extends RectF
{
    public XRectF()
    {
    }

    public XRectF(float left, float top, float right, float bottom)
    {
        super(left, top, right, bottom);
    }

    public float area()
    {
        return width() * height();
    }

    public float aspect()
    {
        // Float division, so a zero-height rect yields infinity, or NaN when the width is also
        // zero.
        return width() / height();
    }
}
