/*
 * A RelativeLayout that sizes itself to a width-to-height ratio inside whatever space the parent
 * offers. The ratio comes from the aspectX and aspectY XML attributes, from setScale, or from the
 * pixel size of an image resource. onMeasure hands the parent size and the ratio to
 * AspectRatioResizer and passes the resulting size down as exact specs, so the children lay out
 * inside the scaled box.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evvalor.utilities.AspectRatioResizer;

/**
 * Resizes the ScaledRelativeLayout to maintain a specified aspect ratio, given by the aspectX and
 * aspectY attributes or by setScale.
 */
public class ScaledRelativeLayout extends RelativeLayout {

  private int mAspectX = 1;
  private int mAspectY = 1;

  public ScaledRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScaledAttrs);
    // Both default to 1, which gives a square.
    mAspectX = array.getInt(R.styleable.ScaledAttrs_aspectX, 1);
    mAspectY = array.getInt(R.styleable.ScaledAttrs_aspectY, 1);
    array.recycle();
  }

  public void setScale(int x, int y) {
    mAspectX = x;
    mAspectY = y;
    requestLayout();
  }
  
  public void setScaleFromBitmap(int imageRes) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // With inJustDecodeBounds set, only the image dimensions are read into opts and no pixels are
    // decoded, so the image's width and height become the ratio.
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), imageRes, opts);
    setScale(opts.outWidth, opts.outHeight);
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

    // Exact specs make RelativeLayout use the computed size rather than the one the parent
    // suggested.
    super.onMeasure(
        MeasureSpec.makeMeasureSpec(sized.width(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(sized.height(), MeasureSpec.EXACTLY));


  }
}
