package com.evvalor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.evvalor.utilities.AspectRatioResizer;

/**
 * Resizes the GLTextureView to maintain a specified aspect ratio.  When the View is rotated by
 * 90/270 degrees, the aspect ratio is reversed for the View's layout.
 */
public class ScaledGLTextureView extends GLTextureView {
  
  /**
   * Aspect ratio as width to height; the default is 1:1.
   */
  private int mAspectX = 1;
  private int mAspectY = 1;

  public ScaledGLTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setScale(int x, int y) {
    mAspectX = x;
    mAspectY = y;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    
    Rect sized;
    // At 0 or 180 degrees the ratio is applied as given. Otherwise the sizes and the ratio are
    // swapped, so 16:9 content at 90 degrees is laid out as 9:16.
    if (hasFlippedOrientation()) {
      sized = AspectRatioResizer.sizeForAspectRatio(
          parentWidth,
          parentHeight,
          mAspectX,
          mAspectY);     
    }
    else {
      sized = AspectRatioResizer.sizeForAspectRatio(
          parentHeight,
          parentWidth,
          mAspectY,
          mAspectX);
    }
    // EXACTLY specs make the parent class take the computed size.
    super.onMeasure(
          MeasureSpec.makeMeasureSpec(sized.width(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(sized.height(), MeasureSpec.EXACTLY));
  }
  
  // True when the rotation is a multiple of 180 degrees
  private boolean hasFlippedOrientation() {
    return getRotation() % 180 == 0;
  }
}
