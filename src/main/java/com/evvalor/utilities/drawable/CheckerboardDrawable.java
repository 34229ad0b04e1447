/*
 * Paints a two-colour checkerboard that fills the canvas clip area, using fixed square cells of
 * mCheckSize pixels. The grid always starts at canvas origin (0,0), so the pattern stays aligned
 * no matter which part of the canvas is clipped. Colours and alpha are held in two fill paints.
 * Colour filters are ignored.
 */
package com.evvalor.utilities.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CheckerboardDrawable extends Drawable
    {
    /**
     * Edge length of one square in pixels. It must be positive, because draw divides by it and a
     * zero would throw.
     */
    private final int mCheckSize;
    private final Rect mRect = new Rect();
    private final Paint mPaintDark = new Paint();
    private final Paint mPaintLight;

    public CheckerboardDrawable(final int colorLight, final int colorDark, final int checkSize)
        {
        mPaintDark.setColor(colorDark);
        mPaintDark.setStyle(Paint.Style.FILL);
        mPaintLight = new Paint();
        mPaintLight.setColor(colorLight);
        mPaintLight.setStyle(Paint.Style.FILL);
        mCheckSize = checkSize;
        }

    @Override
    public void draw(final Canvas canvas)
        {
        canvas.getClipBounds(mRect);

        // calculate how many checks we need for the columns and rows
        final int columns = (mRect.right + mCheckSize - 1) / mCheckSize;
        final int rows = (mRect.bottom + mCheckSize - 1) / mCheckSize;

        for (int x = 0; x < columns; x++)
            {
            for (int y = 0; y < rows; y++)
                {
                final int left = x * mCheckSize;
                final int top = y * mCheckSize;
                final int right = left + mCheckSize;
                final int bottom = top + mCheckSize;
                // A cell is dark when its column and row have the same parity, so (0,0) is dark
                // and (1,0) is light.
                canvas.drawRect(left, top, right, bottom, (x % 2) == (y % 2) ? mPaintDark : mPaintLight);
                }
            }
        }

    @Override
    public void setAlpha(final int alpha)
        {
        // Alpha goes to both paints so the whole pattern fades evenly.
        mPaintDark.setAlpha(alpha);
        mPaintLight.setAlpha(alpha);
        }

    @Override
    public void setColorFilter(final ColorFilter cf)
        {
        // no-op
        }

    @Override
    public int getOpacity()
        {
        return PixelFormat.TRANSLUCENT;
        }
    }
