package com.evvalor.apps.fuse;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches a view's touches for horizontal flings and reports them as onSwipeLeft (finger moved
 * right to left) or onSwipeRight. The touches still reach the view, so it keeps scrolling and
 * handling clicks.
 */
public class OnHorizontalSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector mGestureDetector;

    public OnHorizontalSwipeTouchListener(Context context) {
        final int minDistance = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        final int minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // Mostly sideways, far and fast enough; vertical flings stay the view's scrolling.
                if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) {
                    return false;
                }
                if (dx < 0) {
                    onSwipeLeft();
                } else {
                    onSwipeRight();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
