/*
 * Declares a ViewPager subclass that adds no behavior; both constructors, code-only and
 * XML-inflation, forward their arguments straight to ViewPager.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager base of AutomaticViewPager.
 */
public class LockableViewPager extends ViewPager {

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
