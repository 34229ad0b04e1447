/*
 * A button that draws its own label rotated by a set number of degrees about the view centre,
 * shifted by an optional centre offset. The rotation and offset come from XML attributes or from
 * the two setters. onMeasure grows any dimension that is not fixed so the rotated text bounds fit,
 * and onDraw paints the background and then the label on a rotated canvas instead of using the
 * button's normal text drawing.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class RotatedTextButton extends Button {
  
  private int mRotation;
  private float mCenterDx;
  private float mCenterDy;
  /**
   * Reused by measure and draw to hold the text bounds, so neither pass allocates a new Rect.
   */
  private Rect mScratchBounds = new Rect();
  
  public RotatedTextButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RotatedTextButton);
    mCenterDx = array.getDimension(R.styleable.RotatedTextButton_centerDx, 0f);
    mCenterDy = array.getDimension(R.styleable.RotatedTextButton_centerDy, 0f);
    // Both offsets and the rotation default to 0 when the attribute is absent; recycle() returns
    // the TypedArray once read.
    mRotation = array.getInt(R.styleable.RotatedTextButton_rotation, 0);
    array.recycle();
    setPadding(getPaddingLeft(), getPaddingLeft(), getPaddingRight(), getPaddingRight());
  }
  
  public RotatedTextButton(Context context) {
    this(context, null);
  }
  
  public void setTextRotation(int degrees) {
    mRotation = degrees;
  }

  public void setCenterOffset(float dx, float dy) {
    mCenterDx = dx;
    mCenterDy = dy;
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // maintain the bounds of the text when we rotate it
    
    int width = widthMeasureSpec;
    int height = heightMeasureSpec;
    if (!TextUtils.isEmpty(getText())) {
      getPaint().getTextBounds(getText().toString(), 0, getText().length(), mScratchBounds);
      // The absolute values give the rotated bounding box. For example, 100x20 text at 90 degrees
      // has sin 1 and cos 0, so it needs 20 wide and 100 tall, plus padding.
      double sin = Math.abs(Math.sin(Math.toRadians(mRotation)));
      double cos = Math.abs(Math.cos(Math.toRadians(mRotation)));
   
      // An EXACTLY dimension is kept as the parent gave it; only the other modes are recalculated.
      if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
        // measure a new width that keeps the bounds of the rotated text
        width = MeasureSpec.makeMeasureSpec((int)(mScratchBounds.width() * cos + mScratchBounds.height() * sin)
            + getPaddingLeft() + getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));
      }
      
      if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
        height = MeasureSpec.makeMeasureSpec((int)(mScratchBounds.width() * sin + mScratchBounds.height() * cos)
            + getPaddingTop() + getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec));
      }
    }
    
    setMeasuredDimension(width, height);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // onDraw never calls the superclass, so the background has to be drawn here by hand.
    if (getBackground() != null) {
      getBackground().draw(canvas);
    }
    
    canvas.save();
    canvas.translate(mCenterDx, mCenterDy);
    // The label turns about the measured centre after the canvas is shifted by the offset, so the
    // offset moves the centre of the turn too.
    canvas.rotate(mRotation, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
    
    if (!TextUtils.isEmpty(getText())) {
      getPaint().getTextBounds(getText().toString(), 0, getText().length(), mScratchBounds);

      // Places the text bounds in the middle of the canvas; y is the baseline, moved down by half
      // the text height.
      float y = canvas.getHeight() / 2 + mScratchBounds.height() / 2;
      float x = canvas.getWidth() / 2 - mScratchBounds.width() / 2;
      getPaint().setColor(getCurrentTextColor());
      canvas.drawText(getText().toString(), x, y, getPaint());
    }

    // Restoring undoes the translate and rotate, so later drawing on this canvas is not affected.
    canvas.restore();
  }
}
