package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AutomaticViewPager extends LockableViewPager {

    private static final int DEFAULT_PAGING_INTERVAL = 3000;
    /**
     * Long.MAX_VALUE means no deadline yet. The first run sets it one interval ahead.
     */
    long mNextPagingTime = Long.MAX_VALUE;
    int mAutomaticPagingInterval = DEFAULT_PAGING_INTERVAL;

    public AutomaticViewPager(Context context) {
        super(context);
        // Each run posts the next one, so a single chain of runnables runs from construction on.
        post(new AutomaticPagingRunnable());
    }

    public AutomaticViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        post(new AutomaticPagingRunnable());
    }

    public void setAutomaticPagingInterval(int automaticPagingInterval) {
        mAutomaticPagingInterval = automaticPagingInterval;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Reset the timer when we are interacting with this view.
        delayNextPaging();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reset the timer when we are interacting with this view.
        delayNextPaging();
        return super.onTouchEvent(ev);
    }

    public void delayNextPaging() {
        // Any touch pushes the next page turn one full interval ahead.
        mNextPagingTime = System.currentTimeMillis() + mAutomaticPagingInterval;
    }

    class AutomaticPagingRunnable implements Runnable {

        @Override
        public void run() {
            if (mNextPagingTime == Long.MAX_VALUE) {
                mNextPagingTime = System.currentTimeMillis() + mAutomaticPagingInterval;
            }

            // The check runs only once every interval + 500 ms. With 3000 ms, runs come at about
            // 3500 and 7000 ms, so the page turns about every 3500 ms.
            if (System.currentTimeMillis() > mNextPagingTime) {
                // Time to autopage.  Check for a non-empty adapter, grab # elements, then 'turn the page'.
                if (getAdapter() != null && getAdapter().getCount() > 0) {
                    int totalElements = getAdapter().getCount();
                    int currentElement = getCurrentItem();
                    // Wraps to the first page. For example, with 5 pages, page 4 goes to page 0.
                    setCurrentItem((currentElement + 1) % totalElements);
                }

                mNextPagingTime = System.currentTimeMillis() + mAutomaticPagingInterval;
            }
            // Run this method again soon, in case mAutomaticPagingInterval has changed.
            postDelayed(new AutomaticPagingRunnable(), mAutomaticPagingInterval + 500);
        }
    }
}
