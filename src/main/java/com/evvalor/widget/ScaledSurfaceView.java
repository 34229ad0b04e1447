/*
 * A SurfaceView that sizes itself to a width-to-height ratio within the parent's space. setScale
 * stores the ratio and requests a new layout, and onMeasure turns the AspectRatioResizer result
 * into exact measure specs.
 */
package com.evvalor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.evvalor.utilities.AspectRatioResizer;

/**
 * Resizes the SurfaceView to maintain a specified aspect ratio.
 */
public class ScaledSurfaceView extends SurfaceView {
  
  private int mAspectX = 1;
  private int mAspectY = 1;

  public ScaledSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setScale(int x, int y) {
    mAspectX = x;
    mAspectY = y;
    requestLayout();
  }
  
  public float getAspectRatio() {
    // Float division, so 16:9 gives about 1.78; a zero mAspectY gives infinity or NaN rather than
    // an exception.
    return (float)mAspectX / mAspectY;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    Rect sized = AspectRatioResizer.sizeForAspectRatio(
        parentWidth,
        parentHeight,
        mAspectX,
        mAspectY);
    super.onMeasure(
        MeasureSpec.makeMeasureSpec(sized.width(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(sized.height(), MeasureSpec.EXACTLY));
  }
}
