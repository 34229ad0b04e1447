/*
 * Turns touch events on a view into a zoom state and reports every change to a listener through
 * handleScaleEvent. The zoom state is a scale plus the visible region's top-left corner, stored as
 * fractions of the view width and height. onTouchEvent feeds each event to a GestureDetector for
 * double taps and a ScaleGestureDetector for pinches, and it pans directly on single-finger moves.
 * All of these paths read and write the shared fields mScale, mFactorX, mFactorY and mZoomMode.
 * Lifting the last finger calls snapBack, and a double tap starts a ZoomAnimation; both animations
 * advance the state from their repeat callbacks, and the next ACTION_DOWN cancels them.
 */
package com.evvalor.widget.zoom;

import android.content.Context;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;

public class ZoomGestureDetector {
	/**
	 * Receives the zoom state as a scale and two offset fractions; cancelPreviousTap is called
	 * first whenever a double tap is detected.
	 */
	public interface OnZoomGestureListener {
		void cancelPreviousTap();
		public boolean handleScaleEvent(float scale, float x, float y);
	}

	/**
	 * clipScale keeps pinch and double-tap zoom inside these limits, and snapBack raises any scale
	 * below 1 back to 1, so scales under 1 only last while fingers are down.
	 */
	public static final float	ZOOM_SCALE_MIN		= 0.75f;
	public static final float	ZOOM_SCALE_MAX		= 3.0f;

	/**
	 * OFF makes onTouchEvent return false, and ANIMATING makes it ignore events apart from the
	 * cancel on ACTION_DOWN.
	 */
	public static final int		ZOOM_MODE_OFF		= 0;
	public static final int		ZOOM_MODE_PANNING	= 1;
	public static final int		ZOOM_MODE_ZOOMING	= 2;
	public static final int		ZOOM_MODE_ANIMATING	= 3;

	private View				mView				= null;
	private OnZoomGestureListener	mListener			= null;

	private GestureDetector		mDetector			= null;
	private ScaleGestureDetector	mScaleDetector		= null;

	private int					mZoomMode			= ZOOM_MODE_OFF;

	private float				mScale				= 1;
	/**
	 * Left edge of the visible region in view units, divided by view width; the visible width is
	 * width / mScale, so the in-bounds range is 0 to 1 - 1/mScale, for example 0 to 0.5 at scale
	 * 2.
	 */
	private float				mFactorX			= 0;								// fraction of the width
	private float				mFactorY			= 0;								// fraction of the height
	/**
	 * -1 means no previous point, so the first move of a pan only records a position.
	 */
	private float				mPrevX				= -1;
	private float				mPrevY				= -1;

	/**
	 * Hysteresis counter for pinches: each panning-only step adds 2 while it is at most 12, so it
	 * tops out at 14, and each zoom-like step subtracts 1; while it is 4 or more, pinch steps pan
	 * instead of zoom.
	 */
	private int					mPanningWeight		= 0;

	private SnapBackAnimation	mSnapBackAnimation	= null;
	private ZoomAnimation		mZoomAnimation		= null;

	public ZoomGestureDetector(Context context, View view, OnZoomGestureListener listener) {
		mView = view;
		mListener = listener;
		// Double taps are the only callbacks from this detector that do anything.
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
		mDetector.setOnDoubleTapListener(mDoubleTapListener);
		mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
	}

	/**
	 * Restores a saved state without clipping it or notifying the listener.
	 */
	public void setZoomState(ZoomEvent state) {
		mFactorX = state.x;
		mFactorY = state.y;
		mScale = state.scale;
	}

	public int getZoomMode() {
		return mZoomMode;
	}
	
	public void setZoomMode(int newMode) {
		mZoomMode = newMode;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Cancelling first turns ANIMATING back into PANNING, so this same down event is then
			// processed normally.
			cancelAnimations();
		}

		if(mZoomMode != ZOOM_MODE_ANIMATING) {
			mDetector.onTouchEvent(event);
			mScaleDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mPanningWeight = 0;
				// snapBack only runs when the final finger lifts and no animation is running.
				if (mZoomMode != ZOOM_MODE_ANIMATING)
					snapBack();
			} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
				mZoomMode = ZOOM_MODE_PANNING;
				mPanningWeight = 0;
			}

			if (mZoomMode == ZOOM_MODE_OFF) {
				handled = false;
			} else if (mZoomMode == ZOOM_MODE_PANNING && event.getAction() == MotionEvent.ACTION_MOVE) {
				if ((mPrevX == -1) || (mPrevY == -1)) {
					mPrevX = event.getX();
					mPrevY = event.getY();
				} else {
					// The pixel delta is divided by the scale to get view units, and its sign
					// makes the content follow the finger; for example, a 40 px move at scale 2
					// shifts the region by 20 units.
					float xDiff = (mPrevX - event.getX()) / mScale;
					float yDiff = (mPrevY - event.getY()) / mScale;

					mPrevX = event.getX();
					mPrevY = event.getY();

					float maxX = getViewWidth() - getZoomWidth();
					float maxY = getViewHeight() - getZoomHeight();

					// Rubber-band effect: a step that would leave the bounds is halved, and
					// snapBack pulls the region back after release.
					if ((mFactorX * getViewWidth()) + xDiff < 0 || (mFactorX * getViewWidth()) + xDiff > maxX) {
						xDiff /= 2;
					}
					if ((mFactorY * getViewHeight()) + yDiff < 0 || (mFactorY * getViewHeight()) + yDiff > maxY) {
						yDiff /= 2;
					}

					mFactorX += xDiff / getViewWidth();
					mFactorY += yDiff / getViewHeight();

					mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
				}
			} else {
				// Any other event clears the previous point, so the next pan does not jump from an
				// old position such as a pinch focus.
				mPrevX = -1;
				mPrevY = -1;
			}
		}
		return handled;
	}

	/**
	 * The snap-back reference is kept, while the zoom animation reference is dropped.
	 */
	private void cancelAnimations() {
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
	 * Starts an animation only when the scale is below 1 or either offset is outside 0 to max.
	 */
	public void snapBack() {
		boolean needToSnap = false;

		if (mScale < 1) {
			needToSnap = true;
		}

		float maxX = getViewWidth() - getZoomWidth();
		float maxY = getViewHeight() - getZoomHeight();
		
		if (mFactorX < 0) {
			needToSnap = true;
		} else if (mFactorX * getViewWidth() > maxX) {
			needToSnap = true;
		}

		if (mFactorY < 0) {
			needToSnap = true;
		} else if (mFactorY * getViewHeight() > maxY) {
			needToSnap = true;
		}

		if (needToSnap) {
			mSnapBackAnimation = new SnapBackAnimation();
			mView.startAnimation(mSnapBackAnimation);
		}
	}

	/**
	 * Returns true when the scale was clamped, so callers can recompute the ratio that was
	 * actually applied.
	 */
	private boolean clipScale() {
		boolean retVal = true;

		if (mScale < ZOOM_SCALE_MIN) {
			mScale = ZOOM_SCALE_MIN;
		} else if (mScale > ZOOM_SCALE_MAX) {
			mScale = ZOOM_SCALE_MAX;
		} else {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Size of the visible region in view units, which shrinks as the scale grows.
	 */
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

	/**
	 * Returns true only when it starts a zoom animation; below scale 1 the tap is ignored so the
	 * snap back can finish.
	 */
	GestureDetector.OnDoubleTapListener	mDoubleTapListener	= new GestureDetector.OnDoubleTapListener() {
																@Override
																public boolean onDoubleTap(MotionEvent e) {
																	mListener.cancelPreviousTap();
																	boolean retVal = false;
																	if (mScale < 1) {
																		// Ignore the tap while the image is zoomed out below 1
																	} else {
																		retVal = true;
																		mZoomAnimation = new ZoomAnimation(e.getX(), e.getY());
																		mView.startAnimation(mZoomAnimation);
																	}
																	return retVal;
																}

																@Override
																public boolean onDoubleTapEvent(MotionEvent e) {
																	return false;
																}

																@Override
																public boolean onSingleTapConfirmed(MotionEvent e) {
																	return false;
																}
															};

	/**
	 * Decides at each pinch step whether the fingers are mainly moving together, which counts as a
	 * pan, or spreading apart, which counts as a zoom.
	 */
	ScaleGestureDetector.OnScaleGestureListener				mScaleListener		= new ScaleGestureDetector.OnScaleGestureListener() {
																					private float					mFocusX;
																					private float					mFocusY;

																					private FocusMovementQueue		mFocusMovementQueue	= new FocusMovementQueue();
																					private float					mAccumulatedSpan	= 0.0f;

																					// Records focus movement since the last step into
																					// the queue and compares the queue's sum with the
																					// span change plus any carried span. For example, a
																					// summed movement of 10 px against a span change of
																					// 4 counts as panning and carries 4 forward. This
																					// lets a slow spread build up until it wins, and a
																					// focus of exactly (0,0) is treated as unset.
																					public boolean isPanningOnly(ScaleGestureDetector d) {
																						// detect if it's just panning
																						float focusX = mFocusX;
																						float focusY = mFocusY;
																						mFocusX = d.getFocusX();
																						mFocusY = d.getFocusY();
																						float focusMovement = 0.0f;
																						if ((!((focusX == 0.0f) && (focusY == 0.0f)))) {
																							focusMovement = FloatMath.sqrt(((mFocusX - focusX) * (mFocusX - focusX)) + ((mFocusY - focusY) * (mFocusY - focusY)));
																						}
																						mFocusMovementQueue.add(focusMovement);
																						float scaleSpanDelta = ((d.getCurrentSpan() - d.getPreviousSpan()) + mAccumulatedSpan);
																						boolean isPanningOnly = (mFocusMovementQueue.getSum() > Math.abs(scaleSpanDelta));
																						if (isPanningOnly)
																							mAccumulatedSpan = scaleSpanDelta;
																						else
																							mAccumulatedSpan = 0.0f;
																						return isPanningOnly;
																					}

																					@Override
																					public boolean onScale(ScaleGestureDetector detector) {
																						boolean retval = false;
																						// Count how often the gesture was just panning and
																						// filter out zoom commands while that weight is high.
																						if (isPanningOnly(detector)) {
																							// The queue restarts after each panning verdict, so
																							// later comparisons only use new movement.
																							mFocusMovementQueue.clear();
																							if (mPanningWeight <= 12)
																								mPanningWeight = (mPanningWeight + 2);
																							mZoomMode = ZOOM_MODE_PANNING;
																						} else {
																							if (mPanningWeight > 0) {
																								mPanningWeight--;
																							}
																							if (mPanningWeight >= 4) {
																								mZoomMode = ZOOM_MODE_PANNING;
																							} else {
																								retval = true;
																								// The focus is converted with the old scale before
																								// mScale changes, and the offset is then moved by
																								// focus*(scale-1)/width. For example, zooming from 1
																								// to 2 at focus 100 in a 400-wide view adds 0.25 to
																								// mFactorX.
																								float prior = mScale;
																								float scale = detector.getScaleFactor();
																								float focusX = detector.getFocusX() / mScale;
																								float focusY = detector.getFocusY() / mScale;

																								mScale *= scale;

																								if (clipScale()) {
																									// When clamped, the step uses the ratio that was
																									// actually applied; for example, 2.5 times 1.5 clips
																									// to 3, so the ratio becomes 1.2.
																									scale = mScale / prior;
																								}
																								mFactorX -= (focusX - (focusX * scale)) / getViewWidth();
																								mFactorY -= (focusY - (focusY * scale)) / getViewHeight();
																								mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
																								mZoomMode = ZOOM_MODE_ZOOMING;
																							}
																						}
																						return retval;
																					}

																					@Override
																					public boolean onScaleBegin(ScaleGestureDetector detector) {
																						// Resets the focus tracking so that movement is
																						// measured from the start of the pinch.
																						mFocusMovementQueue.clear();
																						mFocusX = detector.getFocusX();
																						mFocusY = detector.getFocusY();
																						mZoomMode = ZOOM_MODE_ZOOMING;
																						return true;
																					}

																					@Override
																					public void onScaleEnd(ScaleGestureDetector detector) {
																						// A finger that stays down after the pinch keeps
																						// panning.
																						mZoomMode = ZOOM_MODE_PANNING;
																					}
																				};

	/**
	 * A 1 ms animation repeated 8 times, where each repeat callback moves the scale and offsets a
	 * step back into range and notifies the listener.
	 */
	class SnapBackAnimation extends Animation implements AnimationListener {
		private int	mDuration		= 1;
		private int	mRepeatCount	= 8;
		/**
		 * Counts down from 8 to 1 across the callbacks and serves as the divisor, so the last step
		 * closes whatever gap is left.
		 */
		private int	mRepeatsLeft	= mRepeatCount;

		public SnapBackAnimation() {
			this.setAnimationListener(this);
			this.setDuration(mDuration);
			this.setRepeatCount(mRepeatCount);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (mScale < 1) {
				// Closes 1/mRepeatsLeft of the gap to 1; for example, from 0.75 the first step
				// adds 0.25/8, and the final step divides by 1 and lands exactly on 1.
				mScale += (1 - mScale) / mRepeatsLeft;
			}

			// The first steps remove 33% of the overshoot, and the 1/mRepeatsLeft term ensures the
			// final step removes all of it.
			float animationFactor = Math.min((float) mRepeatsLeft / mRepeatCount, 0.33f);

			float maxX = getViewWidth() - getZoomWidth();
			float maxY = getViewHeight() - getZoomHeight();

			// Both conditions can only hold when maxX is negative, which means the scale is below
			// 1; the offset then moves linearly toward 0.
			if ((mFactorX < 0) && (mFactorX * getViewWidth() > maxX)) {
				mFactorX += (0 - mFactorX) / mRepeatsLeft;
			} else if (mFactorX < 0) {
				float absoluteFactor = 0 - mFactorX;
				mFactorX += Math.max(absoluteFactor * animationFactor, absoluteFactor / mRepeatsLeft);
			} else if (mFactorX * getViewWidth() > maxX) {
				// The overshoot is measured in view units and divided by the width to turn it back
				// into a fraction.
				float absoluteFactor = (mFactorX * getViewWidth()) - maxX;
				mFactorX -= Math.max(absoluteFactor * animationFactor, absoluteFactor / mRepeatsLeft) / getViewWidth();
			}

			if ((mFactorY < 0) && (mFactorY * getViewHeight() > maxY)) {
				mFactorY += (0 - mFactorY) / mRepeatsLeft;
			} else if (mFactorY < 0) {
				float absoluteFactor = 0 - mFactorY;
				mFactorY += Math.max(absoluteFactor * animationFactor, absoluteFactor / mRepeatsLeft);
			} else if (mFactorY * getViewHeight() > maxY) {
				float absoluteFactor = (mFactorY * getViewHeight()) - maxY;
				mFactorY -= Math.max(absoluteFactor * animationFactor, absoluteFactor / mRepeatsLeft) / getViewHeight();
			}
			mRepeatsLeft--;
			mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Double-tap zoom between scale 1 and ZOOM_SCALE_MAX, which starts from the centre of the
	 * visible region as it was when the animation was built.
	 */
	class ZoomAnimation extends Animation implements AnimationListener {
		private static final int	MAX_REPEAT_COUNT	= 21;
		private static final int	MIN_REPEAT_COUNT	= 3;

		private int					mDuration			= 1;
		private float				mStartCenterX		= mFactorX * getViewWidth() + (getZoomWidth() / 2);
		private float				mStartCenterY		= mFactorY * getViewHeight() + (getZoomHeight() / 2);

		private float				mInitialScale		= mScale;
		private float				mTargetScale;
		private float				mFinalCenterX;
		private float				mFinalCenterY;
		private int					mRepeatCount;
		private int					mRepeatsLeft;

		public ZoomAnimation(float focusX, float focusY) {
			// Only a scale of exactly 1 zooms in toward the tap point; any other scale returns to
			// 1, centred on the view.
			if (mInitialScale == 1.0f) {
				mTargetScale = ZOOM_SCALE_MAX;
				mFinalCenterX = focusX;
				mFinalCenterY = focusY;
			} else {
				mTargetScale = 1.0f;
				mFinalCenterX = getViewWidth() / 2;
				mFinalCenterY = getViewHeight() / 2;
			}
			// Uses 5 steps per unit of scale change, clamped to between 3 and 21; for example,
			// going from 1 to 3 takes 10 steps.
			mRepeatCount = (int) (5 * Math.abs(mInitialScale - mTargetScale));
			mRepeatCount = Math.max(mRepeatCount, MIN_REPEAT_COUNT);
			mRepeatCount = Math.min(mRepeatCount, MAX_REPEAT_COUNT);
			mRepeatsLeft = mRepeatCount;

			this.setAnimationListener(this);
			this.setDuration(mDuration);
			this.setRepeatCount(mRepeatCount);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// When every step has run on the way back to 1, the state is forced to exactly scale 1
			// with zero offset, which removes rounding left over from the power steps.
			if (mTargetScale == 1.0f && mRepeatsLeft == 0) {
				mScale = 1;
				mFactorX = 0;
				mFactorY = 0;
				mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
			}
			if (mZoomMode == ZOOM_MODE_ANIMATING) {
				mZoomMode = ZOOM_MODE_PANNING;
			}
			// Pulls the offsets back inside the bounds that apply at the final scale.
			snapBack();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			mRepeatsLeft--;
			// Each step multiplies by the mRepeatCount-th root of the total ratio, so all the
			// steps together reach the target; for 1 to 3 over 10 steps that is about 1.116 per
			// step.
			float scale = (float) Math.pow(mTargetScale / mInitialScale, 1.0f / mRepeatCount);
			mScale *= scale;
			clipScale();

			// The centre moves linearly by the fraction of steps done, while the scale moves
			// geometrically.
			float animationIteration = (float) (mRepeatCount - mRepeatsLeft) / mRepeatCount;
			float newCenterX = mStartCenterX + (mFinalCenterX - mStartCenterX) * animationIteration;
			float newCenterY = mStartCenterY + (mFinalCenterY - mStartCenterY) * animationIteration;

			// The left edge is the centre minus half the new visible width, and it is then clamped
			// into bounds.
			mFactorX = (newCenterX - getZoomWidth() / 2) / getViewWidth();
			mFactorY = (newCenterY - getZoomHeight() / 2) / getViewHeight();

			float maxX = getViewWidth() - getZoomWidth();
			float maxY = getViewHeight() - getZoomHeight();


			if (mFactorX < 0) {
				mFactorX = 0;
			} else if (mFactorX * getViewWidth() > maxX) {
				mFactorX = maxX / getViewWidth();
			}

			if (mFactorY < 0) {
				mFactorY = 0;
			} else if (mFactorY * getViewHeight() > maxY) {
				mFactorY = maxY / getViewHeight();
			}

			mListener.handleScaleEvent(mScale, mFactorX, mFactorY);
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// While this mode is set, onTouchEvent skips every event until an ACTION_DOWN cancels
			// the animation.
			mZoomMode = ZOOM_MODE_ANIMATING;
		}
	};
}
