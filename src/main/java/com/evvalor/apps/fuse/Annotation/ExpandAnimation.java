package com.evvalor.apps.fuse.Annotation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation
{

  /**
   * 
   * @param view - top-level view to be animated
   * @param duration - in milliseconds
   * @param dimensionToAnimate - Set to height or width of view, as required
   * @param verticalAnimation - determines whether dimensionToAnimate is height (true) or width (false)
   */
  protected ExpandAnimation(View view, int duration, int dimensionToAnimate, boolean verticalAnimation)
  {
    // The direction is fixed at construction. A view that is not shown expands from 0, and a shown
    // view collapses to 0.
    mAnimatesVertical = verticalAnimation;
    mIsAnimating = true;
    setDuration(duration);
    mAnimatedView = view;
    // The view must already have layout params. They are changed in place on every frame.
    mViewLayoutParams = view.getLayoutParams();

    // Expand views that are not shown, collapse views that are
    mShouldExpand = !view.isShown();

    // Prepare animation for whichever mode we've decided
    if (mShouldExpand)
    {
      mEndValue = dimensionToAnimate;
      mStartValue = 0;
      setInterpolator(new DecelerateInterpolator(1.5f));
    }
    else
    {
      mEndValue = 0;
      mStartValue = dimensionToAnimate;
      setInterpolator(new AccelerateInterpolator(1.5f));
    }

    // Animation start
    updateLayoutParamForDirection(mStartValue);
    // The start size is applied and the view made visible at once, so the first frame begins from
    // the start value.
    view.requestLayout();

    view.setVisibility(View.VISIBLE);
  }

  /** 
   * Use for animating top-level views that grow or shrink vertically
   */
  public static ExpandAnimation createVerticalAnimation(View v, int duration, int targetHeight)
  {
    return new ExpandAnimation(v, duration, targetHeight, true);
  }

  /** 
   * Use for animating top-level views that grow or shrink horizontally
   */
  public static ExpandAnimation createHorizontalAnimation(View v, int duration, int targetWidth)
  {
    return new ExpandAnimation(v, duration, targetWidth, false);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t)
  {
    super.applyTransformation(interpolatedTime, t);
    // Frames before the end scale linearly with the interpolated time. Example: a collapse from
    // 300 at t=0.5 gives 300 - 150 = 150.
    if (interpolatedTime < 1.0f)
    {
      if (mShouldExpand)
      {
        updateLayoutParamForDirection((int) (mEndValue * interpolatedTime));
      }
      else
      {  // Shrink from the start value towards zero
        updateLayoutParamForDirection(mStartValue - (int) (mStartValue * interpolatedTime));
      }
      mAnimatedView.requestLayout();
    }
    else if (mIsAnimating)
    {
      // Whether we've expanded or contracted, we want our view and params
      // to be in the same state. 
      updateLayoutParamForDirection(mEndValue);
      mAnimatedView.requestLayout();
      // Collapsed views get hidden, but can be re-shown later if needed
      if (!mShouldExpand)
      {
        // Only collapsed views are set to GONE. An expanded view keeps VISIBLE.
        mAnimatedView.setVisibility(View.GONE);
      }
      mIsAnimating = false;
    }
  }

  private void updateLayoutParamForDirection(int val)
  {
    if (mAnimatesVertical)
    {
      mViewLayoutParams.height = val;
    }
    else
    {
      mViewLayoutParams.width = val;
    }
  }

  private View mAnimatedView;
  private ViewGroup.LayoutParams mViewLayoutParams;
  private int mStartValue;
  private int mEndValue;
  private boolean mShouldExpand = false;
  private boolean mIsAnimating = false;
  private boolean mAnimatesVertical = true;
}
