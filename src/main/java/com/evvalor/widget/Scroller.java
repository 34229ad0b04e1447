package com.evvalor.widget;

import android.content.Context;
import android.graphics.PointF;

/**
 * Fling scroller for ScrubWheel. Runs an android.widget.Scroller and reports, per axis, the
 * fraction of the fling completed, from 0 to 1.
 */
class Scroller {
    private final android.widget.Scroller mScroller;

    Scroller(Context context) {
        mScroller = new android.widget.Scroller(context);
    }

    void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    void forceFinished(boolean finished) {
        mScroller.forceFinished(finished);
    }

    boolean isFinished() {
        return mScroller.isFinished();
    }

    int getCurrX() {
        return mScroller.getCurrX();
    }

    int getCurrY() {
        return mScroller.getCurrY();
    }

    /**
     * Moves the fling to the current time. The fraction of an axis without distance follows the
     * time passed; a finished fling is 1 on both axes.
     */
    PointF computeScrollOffset() {
        if (!mScroller.computeScrollOffset()) {
            return new PointF(1f, 1f);
        }
        float time = Math.min(1f, mScroller.timePassed() / (float) Math.max(1, mScroller.getDuration()));
        return new PointF(fraction(mScroller.getStartX(), mScroller.getCurrX(), mScroller.getFinalX(), time),
                fraction(mScroller.getStartY(), mScroller.getCurrY(), mScroller.getFinalY(), time));
    }

    private static float fraction(int start, int current, int end, float time) {
        return start == end ? time : (current - start) / (float) (end - start);
    }
}
