/*
 * Bitmap drawable that always draws into the largest square centered inside the bounds it is
 * given, trimming the longer side equally from both ends.
 */
package com.evvalor.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Forces square drawing given an in-bounds rect (if possible to draw it)
 */
public class SquareBitmapDrawable extends BitmapDrawable
{
    public SquareBitmapDrawable(Resources res, Bitmap bitmap)
    {
        super(res, bitmap);
    }

    @Override
    public void setBounds(int inLeft, int inTop, int inRight, int inBottom)
    {
        XLog.x(this, "inBounds: %d %d %d %d", inLeft, inTop, inRight, inBottom);

        final int containingWidth = inRight - inLeft; // 200
        final int containingHeight = inBottom - inTop; // 100

        // With an odd leftover the integer division puts the extra pixel on the right or bottom:
        // width 101 and height 100 give inset 0, so the square spans inLeft to inLeft + 100.
        final int maxSquareSize = Math.min(containingWidth, containingHeight); // 100

        final int widthInset = (containingWidth - maxSquareSize) / 2;  // 50
        final int heightInset = (containingHeight - maxSquareSize) / 2; // 0

        final int outLeft = inLeft + widthInset; // 0 + 50
        final int outRight = outLeft + maxSquareSize; // 50 + 100
        final int outTop = inTop + heightInset; // 0
        final int outBottom = outTop + maxSquareSize; // 100

        XLog.x(this, "outBounds: %d %d %d %d", outLeft, outTop, outRight, outBottom);

        super.setBounds(outLeft, outTop, outRight, outBottom);
    }
}
