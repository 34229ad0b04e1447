/*
 * Small animation helpers: one sums an AnimationDrawable's frame durations, and a no-op listener
 * serves as a base class. An evaluator writes each interpolated int into one margin of a view in a
 * RelativeLayout. A listener sets a view's visibility once an animation ends.
 */
package com.evvalor.utilities;

import android.animation.IntEvaluator;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class Animations
{
    /**
     * Example: frames of 100, 100 and 200 ms give 400 ms.
     */
    public static int getTotalDuration(AnimationDrawable anim)
    {
        int totalDuration = 0;
        for(int i = 0; i < anim.getNumberOfFrames(); i++)
        {
            totalDuration += anim.getDuration(i);
        }
        return totalDuration;
    }

    /**
     * Subclasses override only the callbacks they need, as ViewVisibilityChanger does with
     * onAnimationEnd.
     */
    public static class DoNothingAnimationListener implements Animation.AnimationListener
    {
        @Override
        public void onAnimationStart(Animation animation)
        { /* Leave empty */ }

        @Override
        public void onAnimationEnd(Animation animation)
        { /* Leave empty */ }

        @Override
        public void onAnimationRepeat(Animation animation)
        { /* Leave empty */ }
    }

    /**
     * Besides interpolating, each evaluate call moves one margin of mView, so running an int
     * animation with this evaluator animates that margin.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static class MarginEvaluator extends IntEvaluator
    {
        public static final int MARGIN_LEFT = 0;
        public static final int MARGIN_TOP = 1;
        public static final int MARGIN_RIGHT = 2;
        public static final int MARGIN_BOTTOM = 3;

        /**
         * mViewsToUpdate are views whose width is reset to MATCH_PARENT and redrawn each frame so
         * they follow the margin change.
         */
        private View mView, mViewsToUpdate[];
        private int mDirection;

        public MarginEvaluator(View view, int direction, View... viewsToUpdate)
        {
            mView = view;
            mDirection = direction;
            mViewsToUpdate = viewsToUpdate;
        }

        public Integer evaluate(float fraction, Integer startValue, Integer endValue)
        {
            // Linear interpolation: fraction 0.25 from 0 to 200 gives 50.
            int num = super.evaluate(fraction, startValue, endValue);

            // The cast needs mView's layout params to be RelativeLayout.LayoutParams, or it throws
            // ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mView.getLayoutParams();

            // An unknown direction changes no margin, but the params are still applied again.
            switch(mDirection)
            {
            case MARGIN_BOTTOM:
                lp.bottomMargin = num;
                break;

            case MARGIN_LEFT:
                lp.leftMargin = num;
                break;

            case MARGIN_RIGHT:
                lp.rightMargin = num;
                break;

            case MARGIN_TOP:
                lp.topMargin = num;
                break;
            }
            mView.setLayoutParams(lp);

            for(View view : mViewsToUpdate)
            {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                view.setLayoutParams(params);
                view.invalidate();
            }

            return num;
        }
    }

    /**
     * Sets the stored visibility only when the animation ends, e.g. View.GONE after a fade out;
     * the constructor is package-private.
     */
    public static class ViewVisibilityChanger extends DoNothingAnimationListener
    {
        View mView;
        int mVisibility;

        ViewVisibilityChanger(View v, int visibility)
        {
            mView = v;
            mVisibility = visibility;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            mView.setVisibility(mVisibility);
        }
    }
}
