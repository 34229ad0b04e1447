/*
 * A ScrollView that measures through a ViewBounder, which rewrites the incoming measure specs; a
 * rewritten spec is kept only when it does not make the view larger.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class BoundedScrollView extends ScrollView implements Boundable {
    ViewBounder mViewBounder;

    public BoundedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewBounder = new ViewBounder(this);
    }

    @Override
    public ViewBounder getViewBounder() {
        return mViewBounder;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int originalHeight = getMeasuredHeight();
        int originalWidth = getMeasuredWidth();

        int newWMS = mViewBounder.getWidthMeasureSpec(widthMeasureSpec);
        int newHMS = mViewBounder.getHeightMeasureSpec(heightMeasureSpec);

        super.onMeasure(newWMS, newHMS);

        int newHeight = getMeasuredHeight();
        int newWidth = getMeasuredWidth();

        // Each bounded spec survives only if it did not grow that dimension, e.g. original height
        // 400 with bounded 300 keeps it, bounded 500 reverts to the parent's spec.
        newWMS = originalWidth >= newWidth ? newWMS : widthMeasureSpec;
        newHMS = originalHeight >= newHeight ? newHMS : heightMeasureSpec;

        super.onMeasure(newWMS, newHMS);
    }
}
