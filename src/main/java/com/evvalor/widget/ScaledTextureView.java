/*
 * A TextureView that keeps content at a set aspect ratio in one of two modes. With zoom/pan off,
 * onMeasure sizes the view itself to the ratio, swapping the axes according to the rotation. With
 * zoom/pan on, the view takes the parent's size, and a transform matrix scales the content to fit
 * or fill it. Pinch gestures then scale that matrix between MIN_ZOOM and MAX_ZOOM, drags move it,
 * and a double tap switches between fit and fill. Every change to the matrix goes through
 * translate(), which keeps the content lined up with the view edges before the matrix is applied.
 */
package com.evvalor.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.evvalor.utilities.AspectRatioResizer;
import com.evvalor.utilities.XLog;

/**
 * Resizes the TextureView to maintain a specified aspect ratio.  When the View is rotated by
 * 90/270 degrees, the aspect ratio is reversed for the View's layout.
 * 
 * With zoom/pan enabled, the View keeps its measured size and the content is scaled and moved
 * with a transform matrix instead; a double tap toggles between fitting and filling the View.
 */
public class ScaledTextureView extends TextureView {

  public static boolean DEBUG = false;

  /**
   * This ScaledTextureView supports the zooming/scrolling features using TextureView.setTransform(Matrix).
   */
  private Matrix mMatrix = new Matrix();
  /**
   * Scratch array for reading the scale out of mMatrix; index 0 is the x scale and index 4 is the
   * y scale.
   */
  private float[] mMatrixValues = new float[9];
  private ScaleGestureDetector mScaleDetector;
  private GestureDetector mGestureDetector;
  /**
   * True when the content fills the view and is cropped, false when all of it fits inside the
   * view.
   */
  private boolean mZoomFill = false;

  // All zoom levels are relative to 1 (which could be natural or "fill")
  private static float MAX_ZOOM = 5f;
  private static float MIN_ZOOM = 1f;
  
  private int mAspectX = 1;
  private int mAspectY = 1;
  private boolean mEnableZoomPan = false;

  private static final int INVALID_POINTER_ID = -1;
  private float mLastTouchX;
  private float mLastTouchY;
  /**
   * The pointer whose movement drives panning, or INVALID_POINTER_ID when no finger is down.
   */
  private int mActivePointerId = INVALID_POINTER_ID;
  private final RectF mViewBounds = new RectF();
  private final RectF mScratch = new RectF();

  public ScaledTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    mGestureDetector = new GestureDetector(context, new DoubleTapListener());
  }
  
  /**
   * Builds the base matrix for fit or fill. Example: a 1000x500 view with 16:9 content at rotation
   * 0 gives a ratio of 9/16 = 0.5625 and a content height of 562. Fill keeps width 1000, giving
   * scale (1.0, 1.124). Fit caps the height at 500 and gives width 888, so scale (0.888, 1.0).
   */
  private void resetMatrix(boolean fillView) {
    mZoomFill = fillView;
    int width = getWidth();
    int height = getHeight();
    int newWidth, newHeight;
    double aspectRatio;
    if (hasFlippedOrientation()) {
      aspectRatio = ((double)mAspectY / mAspectX);
    } else {
      aspectRatio = ((double)mAspectX / mAspectY);
    }
    if (fillView) {
      newHeight = (int)(width * aspectRatio);
      if (height > newHeight) {
        // Content would not cover the full height, so height is priority
        newHeight = height;
        newWidth = (int)(newHeight / aspectRatio);
      } else {
        // Content already covers the full height, so width is priority
        newWidth = width;
      }
    } else {
      newHeight = (int)(width * aspectRatio);
      if (height <= newHeight) {
        // Parent is wider, so height is priority
        newHeight = height;
        newWidth = (int)(newHeight / aspectRatio);
      } else {
        // Parent is thinner, so width is priority
        newWidth = width;
      }
    }
    mMatrix.reset();
    // The scale is relative to the view size and centred on the view, so the content stays
    // centred.
    mMatrix.setScale((float)newWidth / width, (float)newHeight / height, (float)width / 2, (float)height / 2);
    if (DEBUG) {
      mMatrix.getValues(mMatrixValues);
      XLog.x(this, "Resetting Matrix: %.2f %.2f", mMatrixValues[0], mMatrixValues[4]);
    }
    setTransform(mMatrix);
  }
  
  public void setZoomPanEnabled(boolean enabled) {
    mEnableZoomPan = enabled;
  }

  public void setScale(int x, int y) {
    mAspectX = x;
    mAspectY = y;
    requestLayout();
    // The matrix is rebuilt right away using the current view size and keeps the fit or fill mode.
    if (mEnableZoomPan) {
      // Keep the current zoom level
      resetMatrix(mZoomFill);
    }
  }
  
  @Override
  public void onSizeChanged(int newW, int newH, int oldW, int oldH) {
    // A new view size needs a new base matrix, which also throws away any pinch zoom or pan.
    if (mEnableZoomPan) {
      resetMatrix(mZoomFill);
    }
    super.onSizeChanged(newW, newH, oldW, oldH);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With zoom/pan on, the view fills what the parent offers and the ratio is applied only
    // through the matrix.
    if (mEnableZoomPan) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
      final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
      Rect sized;
      if (hasFlippedOrientation()) {
        sized = AspectRatioResizer.sizeForAspectRatio(
            parentWidth,
            parentHeight,
            mAspectX,
            mAspectY);     
      }
      else {
        // The arguments are passed with both axes swapped, which is how the ratio turns over for
        // this rotation.
        sized = AspectRatioResizer.sizeForAspectRatio(
            parentHeight,
            parentWidth,
            mAspectY,
            mAspectX);
      }
      super.onMeasure(
            MeasureSpec.makeMeasureSpec(sized.width(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(sized.height(), MeasureSpec.EXACTLY));
    }
  }
  
  // True when the rotation is a multiple of 180 degrees
  private boolean hasFlippedOrientation() {
    // getRotation() returns degrees as a float, so a rotation such as 45 gives false.
    return getRotation() % 180 == 0;
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      scale(
          detector.getScaleFactor(),
          detector.getFocusX(),
          detector.getFocusY());
      return true;
    }
  }

  private void scale(float scaleFactor, float focusX, float focusY) {
    mMatrix.getValues(mMatrixValues);
    // The limit is tested on the larger of the two axis scales. Example: at 4x a pinch factor of
    // 1.5 would give 6, so the factor is cut to 5/4 = 1.25.
    float x = Math.max(mMatrixValues[0], mMatrixValues[4]) * scaleFactor;
    float relativeScale = scaleFactor;
    if (x > MAX_ZOOM) {
      relativeScale = MAX_ZOOM / Math.max(mMatrixValues[0], mMatrixValues[4]);
    } else if (x < MIN_ZOOM) {
      relativeScale = MIN_ZOOM / Math.max(mMatrixValues[0], mMatrixValues[4]);
    }
    mMatrix.postScale(relativeScale, relativeScale, focusX, focusY);
    // A zero translate pushes the scaled content back against the view edges.
    translate(0, 0);
  }

  /**
   * Clamps the requested shift against the content's mapped bounds. When the content is larger
   * than the view on an axis, its edges may not move inside the view. When it is smaller, it must
   * stay within the view.
   */
  private void translate(float distanceX, float distanceY) {
    mViewBounds.set(0, 0, getWidth(), getHeight());
    mMatrix.mapRect(mScratch, mViewBounds);
    if (DEBUG) {
      XLog.x(this, "View Rect: %.2f, %.2f - %.2f, %.2f", mViewBounds.left, mViewBounds.top, mViewBounds.right, mViewBounds.bottom);
      XLog.x(this, "Mapped Rect: %.2f, %.2f - %.2f, %.2f", mScratch.left, mScratch.top, mScratch.right, mScratch.bottom);
    }
    // Example for a 500-tall view with content 800 tall, top at 0: the bottom may rise to 500, so
    // a drag of -400 is cut to -300.
    if (mScratch.bottom + distanceY < Math.min(mScratch.height(), getHeight())) {
      // bottom can't go any higher
      distanceY = Math.min(getHeight(), mScratch.height()) - mScratch.bottom;
    }
    if (mScratch.top + distanceY > Math.max(0, getHeight() - mScratch.height())) {
      // top can't go any lower
      distanceY = Math.max(0, getHeight() - mScratch.height()) - mScratch.top;
    }
    if (mScratch.left + distanceX > Math.max(0, getWidth() - mScratch.width())) {
      // left can't go any further right
      distanceX = Math.max(0, getWidth() - mScratch.width()) - mScratch.left;
    }
    if (mScratch.right + distanceX < Math.min(mScratch.width(), getWidth())) {
      // right can't go any further left
      distanceX = Math.min(getWidth(), mScratch.width()) - mScratch.right;
    }
    // Clamped shifts are added after the scale already in the matrix, so they move the content by
    // screen pixels.
    mMatrix.postTranslate(distanceX, distanceY);
    setTransform(mMatrix);
    invalidate();
  }

  private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent event) {
      // Toggles between fit and fill and drops any pinch zoom or pan.
      resetMatrix(!mZoomFill);
      invalidate();
      return true;
    }
    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true on down lets the GestureDetector go on to detect the double tap.
      return true;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mEnableZoomPan) {
      // Both detectors see every event before the single-finger pan logic runs.
      mScaleDetector.onTouchEvent(event);
      mGestureDetector.onTouchEvent(event);
      final int action = event.getAction();
      switch (action & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN: {
              final float x = event.getX();
              final float y = event.getY();
              mLastTouchX = x;
              mLastTouchY = y;
              mActivePointerId = event.getPointerId(0);
              break;
          }
          case MotionEvent.ACTION_MOVE: {
              final int pointerIndex = event.findPointerIndex(mActivePointerId);
              final float x = event.getX(pointerIndex);
              final float y = event.getY(pointerIndex);
              // While a pinch is in progress, movement is left to the scale listener, but the last
              // position is still updated so the pan does not jump when the pinch ends.
              if (!mScaleDetector.isInProgress()) {
                translate(x - mLastTouchX, y - mLastTouchY);
              }
              mLastTouchX = x;
              mLastTouchY = y;
              break;
          }
          case MotionEvent.ACTION_UP: {
              mActivePointerId = INVALID_POINTER_ID;
              break;
          }
          case MotionEvent.ACTION_CANCEL: {
              mActivePointerId = INVALID_POINTER_ID;
              break;
          }
          case MotionEvent.ACTION_POINTER_UP: {
              final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                  >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
              final int pointerId = event.getPointerId(pointerIndex);
              // When the panning finger lifts, the other finger takes over, with its position as
              // the new starting point.
              if (pointerId == mActivePointerId) {
                  // This was our active pointer going up. Choose a new
                  // active pointer and adjust accordingly.
                  final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                  mLastTouchX = event.getX(newPointerIndex);
                  mLastTouchY = event.getY(newPointerIndex);
                  mActivePointerId = event.getPointerId(newPointerIndex);
              }
              break;
          }
      }
      // Every event is consumed while zoom/pan is on, so the superclass never handles touches in
      // that mode.
      return true;
    } else {
      return super.onTouchEvent(event);
    }
  }
}
