package com.evvalor.android.drawlib.zoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;

/**
 * Listens for zoom events and decides what to do with them.
 */
public class ZoomGestureDetector {
    /***
     * A listener implemented by the class to be zoomed.
     */
    public static interface OnZoomGestureListener {
        /***
         * Cancels the previous tap action. Called before the view is zoomed.
         */
        void cancelPreviousTap();

        /***
         * Lets the listener of this class respond to a zoom event.
         * 
         * @param scale The new scale.
         * @param x Horizontal position within the parent view, as a fraction of the view width.
         * @param y Vertical position within the parent view, as a fraction of the view height.
         */
        boolean handleScaleEvent(float scale, float x, float y);
    }

    public static final int ZOOM_MODE_OFF = 0;
    public static final int ZOOM_MODE_PANNING = 1;
    public static final int ZOOM_MODE_ZOOMING = 2;
    public static final int ZOOM_MODE_ANIMATING = 3;

    // Default maximum scale factor.
    public static final float DEFAULT_ZOOM_SCALE_MAX = 3f;
    // Default minimum scale factor.
    public static final float DEFAULT_ZOOM_SCALE_MIN = 0.75f;

    private View mView = null;
    private OnZoomGestureListener mListener = null;
    private GestureDetector mDetector = null;
    private ScaleGestureDetector mScaleDetector = null;

    private int mZoomMode = ZOOM_MODE_OFF;

    // The x value for where the zoom transformation starts, as a fraction of the view width.
    private float mFactorX = 0f;
    // The y value for where the zoom transformation starts, as a fraction of the view height.
    private float mFactorY = 0f;
    // The scale for a zoom transformation.
    private float mScale = 1.0f;

    // The previous values of x and y used when panning the image
    private float mPrevX = -1f;
    private float mPrevY = -1f;

    // The highest scale the ZoomGestureDetector allows.
    private float mScaleMax = DEFAULT_ZOOM_SCALE_MAX;
    // The lowest scale the ZoomGestureDetector allows.
    private float mScaleMin = DEFAULT_ZOOM_SCALE_MIN;

    // The weight that determines if we are panning or zooming.
    private int mPanningWeight = 0;

    // Animations that handle zooming and snapping back
    private SnapBackAnimation mSnapBackAnimation = null;
    private ZoomAnimation mZoomAnimation = null;

    /**
     * Constructor.
     * 
     * @param context The context associated with this view.
     * @param zoomView The view to be zoomed.
     * @param listener Listener for this this zoom gesture detector.
     */
    public ZoomGestureDetector(Context context, View zoomView, OnZoomGestureListener listener) {
        mView = zoomView;
        mListener = listener;
        // The empty listener is there only so the double-tap callbacks can be attached.
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        mDetector.setOnDoubleTapListener(mDoubleTapListener);
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    /**
     * Sets the allowed range of scale values.
     * 
     * @param min Inclusive minimum allowed zoom scale.
     * @param max Inclusive maximum allowed zoom scale.
     */
    public void setScaleRange(float min, float max) {
        mScaleMin = min;
        mScaleMax = max;
    }

    /**
     * Sets the zoom state. This method should be used when restoring a previously saved zoom event.
     * 
     * @param event The event to be restored.
     */
    public void setZoomState(ZoomEvent event) {
        // Values are taken as given, with no clipping or snap back.
        mFactorX = event.x;
        mFactorY = event.y;
        mScale = event.scale;
    }

    /**
     * Returns the current mode that this zoom detector is operating in.
     */
    public int getZoomMode() {
        return mZoomMode;
    }

    /**
     * Sets the zoom mode. This should only be used when a previous zoom state is restored.
     * 
     * @param mode A ZOOM_MODE_* constant.
     */
    public void setZoomMode(int mode) {
        mZoomMode = mode;
    }

    /**
     * Handles on touch events.
     * 
     * @param event The event to handle.
     * @return True if the event was consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelAnimations();
        }

        // There can be only one!
        if (mZoomMode == ZOOM_MODE_ANIMATING) {
            return true;
        }

        mDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mPanningWeight = 0;
            if (mZoomMode != ZOOM_MODE_ANIMATING) {
                snapBack();
            }
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            mZoomMode = ZOOM_MODE_PANNING;
            mPanningWeight = 0;
        }

        if (mZoomMode == ZOOM_MODE_OFF) {
            return false;
        } else if (mZoomMode == ZOOM_MODE_PANNING && event.getAction() == MotionEvent.ACTION_MOVE) {
            // -1 marks "no previous point", so a real touch at exactly -1 is treated as the first
            // move.
            if (mPrevX != -1f && mPrevY != -1f) {
                // Screen pixels become content pixels. Example: at scale 2, a 10 px drag moves 5
                // units, and the window moves opposite to the finger.
                float dx = (mPrevX - event.getX()) / mScale;
                float dy = (mPrevY - event.getY()) / mScale;

                mPrevX = event.getX();
                mPrevY = event.getY();

                // Determine if we're near the edge of the image
                float zoomXBoundary = getViewWidth() - getZoomWidth();
                float zoomYBoundary = getViewHeight() - getZoomHeight();

                // If the factor will be near the edge, reduce the pan speed.
                if (mFactorX * getViewWidth() + dx < 0 || mFactorX * getViewWidth() + dx > zoomXBoundary) {
                    dx /= 2f;
                }

                if (mFactorY * getViewHeight() + dy < 0 || mFactorY * getViewHeight() + dy > zoomYBoundary) {
                    dy /= 2f;
                }

                mFactorX += dx / getViewWidth();
                mFactorY += dy / getViewHeight();

                mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
                return true;
            }
            // First move of a pan: remember where it started.
            mPrevX = event.getX();
            mPrevY = event.getY();
            return true;
        } else {
            // Any other event clears the last point so the next pan does not jump.
            mPrevX = -1f;
            mPrevY = -1f;
            // We eat the event here to avoid unedited events going through.
            return true;
        }
    }

    /**
     * Leaving ANIMATING for PANNING lets the current touch be processed.
     */
    private void cancelAnimations() {
        // Stop any running animations.
        if (mSnapBackAnimation != null && mSnapBackAnimation.hasStarted()) {
            mSnapBackAnimation.cancel();
        }
        if (mZoomAnimation != null && mZoomAnimation.hasStarted()) {
            mZoomAnimation.cancel();
            mZoomAnimation = null;
        }

        if (mZoomMode == ZOOM_MODE_ANIMATING) {
            mZoomMode = ZOOM_MODE_PANNING;
        }
    }

    /**
     * Scale above 1 is not pulled back here. Only scale below 1 or an offset outside [0,
     * zoomBoundary] starts the animation.
     */
    public void snapBack() {
        boolean snap = false;

        if (mScale < 1.0f) {
            snap = true;
        }

        float zoomXBoundary = getViewWidth() - getZoomWidth();
        float zoomYBoundary = getViewHeight() - getZoomHeight();
        if (mFactorX < 0 || mFactorX * getViewWidth() > zoomXBoundary) {
            snap = true;
        }

        if (mFactorY < 0 || mFactorY * getViewHeight() > zoomYBoundary) {
            snap = true;
        }

        if (snap) {
            mSnapBackAnimation = new SnapBackAnimation();
            mView.startAnimation(mSnapBackAnimation);
        }
    }

    // The double tap listener.
    GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            mListener.cancelPreviousTap();

            // Double tap is ignored while zoomed out below 1.
            if (mScale < 1.0f) {
                return false;
            } else {
                // Zoom around the point tapped.
                mZoomAnimation = new ZoomAnimation(event.getX(), event.getY());
                mView.startAnimation(mZoomAnimation);
                return true;
            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }
    };

    private boolean clipScale() {
        if (mScale < mScaleMin) {
            mScale = mScaleMin;
            return true;
        } else if (mScale > mScaleMax) {
            mScale = mScaleMax;
            return true;
        }

        return false;
    }

    private float getZoomWidth() {
        return mView.getWidth() / mScale;
    }

    private float getZoomHeight() {
        return mView.getHeight() / mScale;
    }

    private float getViewWidth() {
        return mView.getWidth();
    }

    private float getViewHeight() {
        return mView.getHeight();
    }

    /***
     * The listener for pinch and scale gestures.
     */
    ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

        // Holder for the last position of the two fingers.
        private float mFocusX, mFocusY;
        // Holds pixel distances of finger movements (per event basis)
        private FocusMovementQueue mFocusMovementQueue = new FocusMovementQueue();
        // How many pixels we've accumulated that match the span change. Negative if spread.
        private float mAccumulatedSpan = 0;

        /*
         * public methods
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (isPanningOnly(detector)) {
                mFocusMovementQueue.clear();
                // Each panning event adds 2, capping the weight at 14. Each scaling event removes
                // 1, and panning holds while the weight is 4 or more. From 14, eleven scaling
                // events are needed before zoom resumes.
                if (mPanningWeight <= 12) {
                    mPanningWeight += 2;
                }
                mZoomMode = ZOOM_MODE_PANNING;
                // Returning false keeps ScaleGestureDetector measuring its scale factor from the
                // last accepted event, so span changed while panning is not lost.
                return false;
            }

            if (mPanningWeight > 0) {
                mPanningWeight--;
            }

            // Recent events were mostly panning, so keep panning.
            if (mPanningWeight >= 4) {
                mZoomMode = ZOOM_MODE_PANNING;
                return false;
            }

            float previousScale = mScale;
            float scaling = detector.getScaleFactor();

            // Determine the center of a zoom area: focusX, focusY
            float focusX = detector.getFocusX() / mScale;
            float focusY = detector.getFocusY() / mScale;

            mScale *= scaling;

            // After clipping, scaling is recomputed as the change actually applied. Example: 2.8 ×
            // 1.2 = 3.36 clips to 3, so scaling becomes about 1.071.
            if (clipScale()) {
                scaling = mScale / previousScale;
            }

            // Adjust the image position based on the scale and center point of
            // the zoom: focusX, focusY
            float scaledFocusX = focusX * scaling;
            float scaledFocusY = focusY * scaling;
            mFactorX -= (focusX - scaledFocusX) / getViewWidth();
            mFactorY -= (focusY - scaledFocusY) / getViewHeight();

            mListener.handleScaleEvent(mScale, mFactorX, mFactorY);

            mZoomMode = ZOOM_MODE_ZOOMING;
            return true;
        }

        /**
         * Returns true if the pointers of the detector moved only to pan within the zoomed image without a scaling
         * transformation. This is when the center of the mass of the pointers translated (i.e. panning)
         * without a large change in the span between the two pointers (i.e. scaling)
         */
        public boolean isPanningOnly(ScaleGestureDetector detector) {
            float prevX = mFocusX;
            float prevY = mFocusY;
            mFocusX = detector.getFocusX();
            mFocusY = detector.getFocusY();

            // Assume no previous value means that there was no difference
            float diff = 0f;
            // A previous focus of exactly (0, 0) is read as "no previous value" and gives a zero
            // movement.
            if (prevX != 0 || prevY != 0) {
                diff = (float)Math.sqrt((mFocusX - prevX) * (mFocusX - prevX) + (mFocusY - prevY) * (mFocusY - prevY));
            }
            mFocusMovementQueue.add(diff);

            // Span changes too small to beat the focus movement are carried forward in
            // mAccumulatedSpan, so a slow pinch still counts as scaling after enough events.
            float panSum = detector.getCurrentSpan() - detector.getPreviousSpan() + mAccumulatedSpan;

            boolean panning = true;
            // Scaling wins once the summed focus movement is no larger than the absolute span
            // change. The accumulator then starts over.
            if (mFocusMovementQueue.getSum() <= Math.abs(panSum)) {
                panning = false;
            }

            if (panning) {
                mAccumulatedSpan = panSum;
            } else {
                mAccumulatedSpan = 0;
            }

            return panning;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeds the focus so the first movement is measured from where the gesture began.
            mFocusMovementQueue.clear();
            mFocusX = detector.getFocusX();
            mFocusY = detector.getFocusY();

            mZoomMode = ZOOM_MODE_ZOOMING;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // When one finger remains, the gesture continues as a pan.
            mZoomMode = ZOOM_MODE_PANNING;
        }
    };

    // The snap back animation.
    class SnapBackAnimation extends Animation implements Animation.AnimationListener {
        /**
         * The 1 ms duration is only a ticker. The real work happens in onAnimationRepeat, which
         * runs 8 times while mRepeatsLeft counts 8 down to 1, so the divisions never see zero.
         */
        private int mDuration = 1;
        private int mRepeatCount = 8;
        private int mRepeatsLeft = mRepeatCount;

        public SnapBackAnimation() {
            this.setAnimationListener(this);
            this.setDuration(mDuration);
            this.setRepeatCount(mRepeatCount);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Handle scale
            if (mScale < 1.0f) {
                // Moves an equal share of the remaining gap each step, so the last step
                // (mRepeatsLeft == 1) reaches exactly 1. Example: from 0.75 over 8 steps, each
                // step adds 0.03125.
                mScale += (1.0f - mScale) / mRepeatsLeft;
            }

            // Fraction caps at 0.33 for the early steps, then drops to 2/8 and 1/8. Taking the
            // larger of this share and d / mRepeatsLeft eases out quickly, and on the last step (d
            // / 1) it lands exactly on the limit.
            float fraction = Math.min(mRepeatsLeft / (float)mRepeatCount, 0.33f);

            // Determine if we're near the edge of the image
            float zoomXBoundary = getViewWidth() - getZoomWidth();
            float zoomYBoundary = getViewHeight() - getZoomHeight();

            // Both tests can hold only when zoomXBoundary is negative, that is when scale is below
            // 1 and the zoom width exceeds the view. In that case the view slides linearly back to
            // zero.
            if (mFactorX < 0 && mFactorX * getViewWidth() > zoomXBoundary) {
                // Move exactly towards zero
                mFactorX += (0 - mFactorX) / mRepeatsLeft;
            } else if (mFactorX < 0) {
                // Move towards zero, but give me a little extra at the end...
                float d = 0 - mFactorX;
                mFactorX += Math.max(d * fraction, d / mRepeatsLeft);
            } else if (mFactorX * getViewWidth() > zoomXBoundary) {
                // Move towards zoomBoundary, but give me a little extra at the end...
                float d = mFactorX * getViewWidth() - zoomXBoundary;
                mFactorX -= Math.max(d * fraction, d / mRepeatsLeft) / getViewWidth();
            }

            if (mFactorY < 0 && mFactorY * getViewHeight() > zoomYBoundary) {
                // Move exactly towards zero
                mFactorY += (0 - mFactorY) / mRepeatsLeft;
            } else if (mFactorY < 0) {
                // Move towards zero, but give me a little extra at the end...
                float d = 0 - mFactorY;
                mFactorY += Math.max(fraction * d, d / mRepeatsLeft);
            } else if (mFactorY * getViewHeight() > zoomYBoundary) {
                // Move towards zoomBoundary, but give me a little extra at the end...
                float d = mFactorY * getViewHeight() - zoomYBoundary;
                mFactorY -= Math.max(fraction * d, d / mRepeatsLeft) / getViewHeight();
            }

            --mRepeatsLeft;
            mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    // The zoom animation.
    class ZoomAnimation extends Animation implements Animation.AnimationListener {
        // The minimum number of times to repeat this animation
        private static final int MIN_REPEAT_COUNT = 3;
        // The maximum number of times to repeat this animation
        private static final int MAX_REPEAT_COUNT = 21;

        // Ending state after animation.
        private float mTargetScale;
        private float mFinalCenterX;
        private float mFinalCenterY;

        // Parameters for this animation.
        private int mDuration = 1;
        private int mRepeatCount;
        private int mRepeatsLeft;

        // Starting state of the animation.
        private float mStartCenterX;
        private float mStartCenterY;
        private float mInitialScale;

        public ZoomAnimation(float centerX, float centerY) {
            mStartCenterX = mFactorX * getViewWidth() + getZoomWidth() / 2f;
            mStartCenterY = mFactorY * getViewHeight() + getZoomHeight() / 2f;
            mInitialScale = mScale;

            // Only an exact scale of 1 zooms in, to the maximum around the tapped point. Any other
            // scale zooms back out to 1, centred.
            if (mInitialScale == 1) {
                mTargetScale = mScaleMax;
                mFinalCenterX = centerX;
                mFinalCenterY = centerY;
            } else {
                mTargetScale = 1;
                mFinalCenterX = getViewWidth() / 2f;
                mFinalCenterY = getViewHeight() / 2f;
            }

            // Five steps per unit of scale change, kept between 3 and 21. Example: 1 to 3 takes 10
            // steps, and 1.2 to 1 rounds to 1 and is raised to 3.
            mRepeatCount = (int) (5f * Math.abs(mInitialScale - mTargetScale));
            mRepeatCount = Math.max(mRepeatCount, MIN_REPEAT_COUNT);
            mRepeatCount = Math.min(mRepeatCount, MAX_REPEAT_COUNT);

            mRepeatsLeft = mRepeatCount;

            this.setAnimationListener(this);
            this.setDuration(mDuration);
            this.setRepeatCount(mRepeatCount);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Decrementing first makes f run from 1/n up to exactly 1 on the last step.
            mRepeatsLeft--;
            // A geometric step, so after mRepeatCount steps the scale reaches the target. Example:
            // 1 to 3 in 10 steps multiplies by 3^0.1, about 1.116, each time.
            float interval = (mTargetScale / mInitialScale);
            interval = (float) Math.pow(interval, 1f / mRepeatCount);
            mScale *= interval;
            clipScale();
            float f = (mRepeatCount - mRepeatsLeft) / (float) mRepeatCount;
            float x = mStartCenterX + (mFinalCenterX - mStartCenterX) * f;
            float y = mStartCenterY + f * (mFinalCenterY - mStartCenterY);

            // Converts the interpolated centre back to a top-left offset, then clamps it to [0,
            // zoomBoundary].
            mFactorX = (x - getZoomWidth() / 2f) / getViewWidth();
            mFactorY = (y - getZoomHeight() / 2f) / getViewHeight();

            float zoomXBoundary = getViewWidth() - getZoomWidth();
            float zoomYBoundary = getViewHeight() - getZoomHeight();
            if (mFactorX < 0) {
                mFactorX = 0;
            } else if (mFactorX * getViewWidth() > zoomXBoundary) {
                mFactorX = zoomXBoundary / getViewWidth();
            }
            if (mFactorY < 0) {
                mFactorY = 0;
            } else if (mFactorY * getViewHeight() > zoomYBoundary) {
                mFactorY = zoomYBoundary / getViewHeight();
            }

            mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Float drift is removed only when every step ran. A cancelled zoom-out keeps its
            // partial state.
            if (mTargetScale == 1 && mRepeatsLeft == 0) {
                mScale = 1;
                mFactorX = 0;
                mFactorY = 0;
                mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
            }
            if (mZoomMode == ZOOM_MODE_ANIMATING) {
                mZoomMode = ZOOM_MODE_PANNING;
            }
            // Corrects anything left out of range, for example after a cancel.
            snapBack();
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // While in this mode, onTouchEvent consumes every event until a new ACTION_DOWN
            // cancels the animation.
            mZoomMode = ZOOM_MODE_ANIMATING;
        }

    }
}
