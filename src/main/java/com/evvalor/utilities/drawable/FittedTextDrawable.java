package com.evvalor.utilities.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Draws its text at the largest size that fits the drawable's bounds. The search runs between the
 * min and max text sizes, which default to 8 and 1000 pixels.
 */
public class FittedTextDrawable extends Drawable
    {
    private int mMin = 8;
    private int mMax = 1000;
    private CharSequence mText;
    private Alignment mAlignment = Alignment.ALIGN_NORMAL;
    private final TextPaint mTextPaint;
    private Integer mMaxLines;

    public FittedTextDrawable(final CharSequence text)
        {
        this(text, new TextPaint());
        }

    public FittedTextDrawable(final CharSequence text, final TextPaint paint)
        {
        mText = text;
        mTextPaint = paint;
        }

    public CharSequence getText()
        {
        return mText;
        }

    /**
     * sets the text that should be drawn in the drawable
     *
     * @param text
     */
    public void setText(final CharSequence text)
        {
        mText = text;
        }

    /**
     * sets the maximum size, in pixels, that the text will grow to when not bound
     *
     * @param max
     */
    public void setMaxTextSize(final int max)
        {
        mMax = max;
        }

    /**
     * sets the minimum size, in pixels, that the text will shrink to when not bound
     *
     * @param min
     */
    public void setMinTextSize(final int min)
        {
        mMin = min;
        }

    /**
     * sets a limit on the number of lines that the text can use. If the text exceeds this value then
     * even the minimum size will not fit the bounds.
     *
     * @param lines if no limit should be put into place, set this to null
     */
    public void setMaxLines(final Integer lines)
        {
        mMaxLines = lines;
        }

    public TextPaint getPaint()
        {
        return mTextPaint;
        }

    /**
     * The layout wraps to the bounds width and uses the size found by findTextSize(). A new
     * StaticLayout is built on every call.
     */
    public Layout getBoundedLayout()
        {
        final int width = getBounds().width();

        final int height = findTextSize();
        // The size must be set again here because findTextSize() leaves the paint at the last size
        // it tested, and that size may not fit.
        mTextPaint.setTextSize(height);
        return layout(width);
        }

    public int getHeight()
        {
        // Empty or null text returns 0 without building a layout.
        if (TextUtils.isEmpty(mText))
            {
            return 0;
            }
        return getBoundedLayout().getHeight();
        }

    public void setAlignment(final Alignment alignment)
        {
        mAlignment = alignment;
        }

    private Layout layout(final int width)
        {
        // Spacing is single with no extra, and no padding is added for the font.
        return new StaticLayout(mText, mTextPaint, width, mAlignment, 1f, 0f, false);
        }

    private boolean fits(final int width, final int height)
        {
        final Layout layout = layout(width);
        final boolean tooManyLines = (mMaxLines != null && layout.getLineCount() > mMaxLines);
        // A layout with no lines never counts as fitting.
        final boolean noText = (layout.getLineCount() <= 0);
        final boolean tooWide = (layout.getWidth() > width);
        final boolean tooTall = (layout.getHeight() > height);
        return !tooManyLines && !noText && !tooWide && !tooTall;
        }

    public int findTextSize()
        {
        // uses a binary search to find the largest font size that will fit within the bounds, or mMin
        // if no font size would work.
        int min = mMin;
        int max = mMax;
        final int width = getBounds().width();
        final int height = getBounds().height();
        // During the search, min is treated as fitting without being tested and max as not
        // fitting. The loop ends once they are adjacent, so max itself is never returned. For
        // example, with 8 and 1000 the first size tried is 504.
        while (min + 1 < max)
            {
            final int test = (min + max) / 2;
            mTextPaint.setTextSize(test);
            if (fits(width, height))
                {
                // this works - make it the lower bound and hope the next one works too.
                min = test;
                }
            else
                {
                // this didn't fit - look for a smaller text size
                max = test;
                }
            }

        // This is mMin even when mMin does not fit the bounds.
        return min;
        }

    @Override
    public void draw(final Canvas canvas)
        {
        getBoundedLayout().draw(canvas);
        }

    @Override
    public void setAlpha(final int alpha)
        {
        // do nothing
        }

    @Override
    public void setColorFilter(final ColorFilter cf)
        {
        // do nothing
        }

    @Override
    public int getOpacity()
        {
        return PixelFormat.TRANSLUCENT;
        }
    }
