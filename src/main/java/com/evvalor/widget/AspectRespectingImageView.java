/*
 * Sizes an image view to keep a width-to-height ratio, delegating measurement to a
 * ViewAspectRatioMeasurer built from that ratio as a float. With auto-resize on, each non-null
 * drawable passed to setImageDrawable replaces the ratio and measurer and requests layout before
 * the superclass receives the drawable.
 */
package com.evvalor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that measures itself to a fixed aspect ratio, 16:9 by default. With auto-resize
 * enabled, the ratio follows the aspect ratio of each Drawable that is set.
 */
public class AspectRespectingImageView extends ImageView {
    public static final int DEFAULT_RATIO_X = 16;
    public static final int DEFAULT_RATIO_Y = 9;

    private boolean mAutoResize = false;
    private int mAspectX = DEFAULT_RATIO_X;
    private int mAspectY = DEFAULT_RATIO_Y;
    private ViewAspectRatioMeasurer mRatioMeasurer =
            new ViewAspectRatioMeasurer((float) mAspectX / mAspectY);

    public AspectRespectingImageView(Context context, AttributeSet attribs) {
        super(context, attribs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measurement is skipped entirely; the measurer's result becomes the
        // measured size.
        mRatioMeasurer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mRatioMeasurer.getMeasuredWidth(), mRatioMeasurer.getMeasuredHeight());
    }

    public void setAutoResize(boolean autoResize) {
        mAutoResize = autoResize;
    }

    /**
     * The measurer is rebuilt from the new ratio, e.g. 1920 x 1080 gives 1920f / 1080 ≈ 1.78, the
     * same as the 16:9 default.
     */
    private void setRatio(int x, int y) {
        mAspectX = x;
        mAspectY = y;
        mRatioMeasurer = new ViewAspectRatioMeasurer((float) mAspectX / mAspectY);
        requestLayout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (mAutoResize && drawable != null) {
            // Intrinsic size is tried first, then the bounds; a drawable with neither, such as a
            // ColorDrawable, falls back to 16:9.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                setRatio(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } else {
                Rect bounds = drawable.getBounds();
                if (bounds.width() > 0 && bounds.height() > 0) {
                    setRatio(bounds.width(), bounds.height());
                } else {
                    setRatio(DEFAULT_RATIO_X, DEFAULT_RATIO_Y);
                }
            }
        }
        super.setImageDrawable(drawable);
    }
}
