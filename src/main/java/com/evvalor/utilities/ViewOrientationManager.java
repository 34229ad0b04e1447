package com.evvalor.utilities;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;

public class ViewOrientationManager extends OrientationEventListener
{
    // Array mapping orientation values from 0-359 (in 15 degree increments) to the nearest right angle orientation
    private static final int[] ORIENTATION_LOOK_UP = new int[] {
        0,
        0,
        0,
        90,
        90,
        90,
        90,
        90,
        90,
        180,
        180,
        180,
        180,
        180,
        180,
        270,
        270,
        270,
        270,
        270,
        270,
        0,
        0,
        0,
    };

    private final LinkedList<View> mAnimatingViews = new LinkedList<View>();
    private final LinkedList<View> mNonAnimatingViews = new LinkedList<View>();
    private Integer mCurrentOrientation;
    private final Context mContext;

    private OnDisplayRotatedListener mListener;

    public ViewOrientationManager(Context context)
    {
        super(context);
        mContext = context;
    }

    public ViewOrientationManager(Context context, int rate)
    {
        // rate is the sensor delay passed to OrientationEventListener.
        super(context, rate);
        mContext = context;
    }

    public void setListener(OnDisplayRotatedListener listener)
    {
        mListener = listener;
    }

    /**
     * Manages the orientation of a given view, taking any updates from the parent manager.
     *
     * @param view The view to update on orientation changes.
     * @param animate A flag for whether updates to orientation should be animated or not.
     */
    public void manageView(View view, boolean animate)
    {
        // A view added twice is kept twice and updated twice.
        Objects.requireNonNull(view);

        if (animate) {
            mAnimatingViews.add(view);
        } else {
            mNonAnimatingViews.add(view);
        }

        // A view added after a reading takes the current rotation at once, without animation.
        if (mCurrentOrientation != null) {
            view.setRotation(toUIRotation(mCurrentOrientation));
        }
    }

    /**
     * Get the current right angle orientation. Can be one of 0, 90, 180 or 270.
     *
     * @return The current right angle orientation, or null if one hasn't been determined yet.
     */
    public Integer getCurrentOrientation()
    {
        return mCurrentOrientation;
    }

    @Override
    public void onOrientationChanged(int orientation)
    {
        // ORIENTATION_UNKNOWN is negative and would index outside the lookup table.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        int nextOrientation = roundOrientation(orientation);

        // Abort if no change
        if (mCurrentOrientation != null && nextOrientation == mCurrentOrientation) {
            return;
        }

        int newUIRotation = toUIRotation(nextOrientation);

        // The first reading snaps every view, since there is no prior angle to animate from.
        if (mCurrentOrientation == null) {
            // Initial orientation
            setViewsToAngle(mAnimatingViews, newUIRotation);
            setViewsToAngle(mNonAnimatingViews, newUIRotation);
        } else {
            // New orientation
            animateViewsToAngle(mAnimatingViews, newUIRotation);
            setViewsToAngle(mNonAnimatingViews, newUIRotation);
        }

        // Stores the rounded device orientation. The listener gets the UI rotation instead.
        mCurrentOrientation = nextOrientation;

        if (mListener != null) {
            mListener.onDisplayRotated(newUIRotation);
        }
    }

    private int roundOrientation(int orientation)
    {
        return ViewOrientationManager.ORIENTATION_LOOK_UP[orientation / 15];
    }

    private void setViewsToAngle(Collection<View> views, int angle)
    {
        for (View view : views) {
            view.setRotation(angle);
        }
    }

    private void animateViewsToAngle(Collection<View> views, int angle)
    {
        // toUIRotation can return 360, which becomes 0 here, so targets are 0, 90, 180 or 270.
        int nextAngle = angle % 360;

        for (View view : views) {
            // Each view is prepared against its own current rotation so it turns 90 degrees, not
            // 270.
            nextAngle = prepViewForRotationDirection(nextAngle, view);

            view.animate().rotation(nextAngle);
        }
    }

    /**
     * If we need to rotate from 270-0, we want to go the other direction or it
     * looks wrong.
     */
    private int prepViewForRotationDirection(int nextAngle, View currentView)
    {
        // A view left at 360 jumps to the same-looking 0 first, so going to 90 turns forward by
        // 90.
        if (currentView.getRotation() == 360 && nextAngle == 90) {
            currentView.setRotation(0);
        } else if (currentView.getRotation() == 270 && nextAngle == 0) {
            // Animating 270 to 360 turns forward rather than back through 180.
            nextAngle = 360;
        } else if (currentView.getRotation() == 0 && nextAngle == 270) {
            // Jumping to 360 lets 0 to 270 turn back by 90 instead of forward by 270.
            currentView.setRotation(360);
        }

        return nextAngle;
    }

    /**
     * Obtains the UI rotation angle from a computed orientation by inverting the angle and adjusting it by the current device orientation.
     *
     * @param orientation The orientation to be converted to a UI-rotation angle.
     * @return The computed orientation adjusted for device rotation.
     */
    public int toUIRotation(int orientation)
    {
        // The reference system is naturally portrait, adjust by device rotation away from that
        int deviceRotation = Device.getDisplayRotationDegrees(mContext);
        // Result is in 1..360, with 0 becoming 360. Example: orientation 90 and device rotation 0
        // give 270; orientation 270 and device rotation 90 give 360.
        return 360 - (orientation + deviceRotation) % 360;
    }

    public interface OnDisplayRotatedListener
    {
        public void onDisplayRotated(int rotation);
    }
}
