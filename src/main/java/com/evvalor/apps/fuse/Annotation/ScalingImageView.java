package com.evvalor.apps.fuse.Annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ScalingImageView is a widget that provides the behavior of the basic ImageView
 * but also provides pan/zoom capabilities
 */
public class ScalingImageView extends ImageView
{
  // Minimum distance between two fingers on the screen for zooming
  private static final float TWO_FINGER_THRESHHOLD_DISTANCE = 10f;

  //points to the reference point from which the image should be drawn based on the default screen position 
  public double mXReference;
  /**
   * The reference is the image's top-left offset in view pixels from the default position, and
   * mScale is a multiple of the default size. isScaleDefault requires exactly 0, 0 and 1.
   */
  public double mYReference;

  public double mScale;

  // Used to save reference values when a gesture starts
  private double mXUnitSave;
  private double mYUnitSave;
  private double mScaleSave;

  // The image
  private Bitmap mBitmap;

  //Source and dest rectangles
  private Rect mSrcRectResult;
  private Rect mDestRectResult;

  // Two finger calculations
  private float mOldDist;
  private PointF mMidPoint;
  private PointF mSavedPoint;

  // One finger calculations
  private PointF mStart;

  // Zoom mode paints
  private Paint mPaintZoomOverlay;

  // Main mode states of the ScalingImageView
  private static final int MODE_NONE = 0;
  private static final int MODE_DRAG = 1;
  private static final int MODE_ZOOM = 2;

  private boolean mZoomMode = false;

  // Current mode of the ScalingImageView
  private int mActionMode = MODE_NONE;

  private final int NUM_SEGMENTS = 3;
  private final int STROKE_WIDTH = 10;

  public ScalingImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  public ScalingImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public ScalingImageView(Context context)
  {
    super(context);
    init();
  }

  private void init()
  {
    resetScaleToDefault();

    mDestRectResult = new Rect();
    mSrcRectResult = new Rect();

    mMidPoint = new PointF();
    mSavedPoint = new PointF();
    mStart = new PointF();

    mPaintZoomOverlay = new Paint();
    mPaintZoomOverlay.setColor(Color.RED);
    mPaintZoomOverlay.setStyle(Paint.Style.STROKE);
    // Pattern of 50px on, 50px off, repeating every 100px
    PathEffect effect = new DashPathEffect(new float[] { 50, 50 }, 5);
    mPaintZoomOverlay.setPathEffect(effect);
    mPaintZoomOverlay.setAlpha(120);
  }

  public void resetScaleToDefault()
  {
    mXReference = 0;
    mYReference = 0;
    mScale = 1;
    requestLayout();
  }

  public boolean isScaleDefault()
  {
    return mXReference == 0 && mYReference == 0 && mScale == 1;
  }

  public void cleanup()
  {
    if (mBitmap != null)
    {
      mBitmap.recycle();
      mBitmap = null;
    }
  }

  @Override
  public void setImageBitmap(Bitmap bitmap)
  {
    // A new bitmap always starts at the default pan and zoom. mBitmap is kept for onDraw, and
    // cleanup recycles it.
    super.setImageBitmap(bitmap);
    resetScaleToDefault();
    mBitmap = bitmap;
  }

  public Bitmap getBitmap()
  {
    return mBitmap;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Get the source and destination rectangles
    if (mBitmap != null)
    {
      // The destination size here is the canvas size. When no case in getRectangles matches, the
      // bitmap is not drawn at all and only the overlay may appear.
      if (getRectangles(canvas.getWidth(), canvas.getHeight(), canvas.getWidth(), canvas.getHeight(),
          mSrcRectResult, mDestRectResult))
      {
        //draw the bitmap on the canvas
        canvas.drawBitmap(mBitmap, mSrcRectResult, mDestRectResult, null);
      }
    }
    if (mZoomMode)
    {
      drawZoomOverlayGrid(canvas);
    }
  }

  // Enables or disables drawing of the zoom overlay grid
  public void setZoomMode(boolean enabled)
  {
    mZoomMode = enabled;
    invalidate();
  }

  /**
   * Overlay the 3x3 grid on the canvas
   */
  protected void drawZoomOverlayGrid(Canvas canvas)
  {
    mPaintZoomOverlay.setStrokeWidth(STROKE_WIDTH);
    // The border is inset by half the stroke width (10/2 = 5), so the whole stroke stays inside
    // the canvas.
    canvas.drawRect(STROKE_WIDTH / 2, STROKE_WIDTH / 2,
        canvas.getWidth() - STROKE_WIDTH / 2, canvas.getHeight() - STROKE_WIDTH / 2,
        mPaintZoomOverlay);
    //Now draw dotted red lines
    mPaintZoomOverlay.setStrokeWidth(STROKE_WIDTH / 2);
    // With NUM_SEGMENTS 3, the lines fall at 1/3 and 2/3 of each side. Integer division applies,
    // so a height of 1000 gives 333 and 666.
    for (int i = 1; i < NUM_SEGMENTS; i++)
    {
      // Horizontal
      canvas.drawLine(0, canvas.getHeight() * i / NUM_SEGMENTS, canvas.getWidth(), canvas.getHeight() * i / NUM_SEGMENTS,
          mPaintZoomOverlay);
      // Vertical
      canvas.drawLine(canvas.getWidth() * i / NUM_SEGMENTS, 0, canvas.getWidth()
          * i / NUM_SEGMENTS, canvas.getHeight(), mPaintZoomOverlay);
    }
  }

  /**
   *
   * Calculates the rectangle in the bitmap image that corresponds to the rectangle
   * displayed in the canvas
   *
   * @param bitmapWidth       width of the destination area
   * @param bitmapHeight      height of the destination area
   * @param canvasWidth       width of the canvas
   * @param canvasHeight      height of the canvas
   * @param sourceResult      output variable that is the rect at the bitmap level
   * @param destResult        output variable that is the rect at the canvas level
   * @return true if the scale displays an area of the bitmap,
   * false if the scale is so large it display outside the bitmap
   */
  public boolean getRectangles(int bitmapWidth, int bitmapHeight, int canvasWidth,
      int canvasHeight, Rect sourceResult, Rect destResult)
  {
    //Calculate the ratios
    double ratioBitmapToCanvasX = ((double) mBitmap.getWidth()) / canvasWidth;
    double ratioBitmapToCanvasY = ((double) mBitmap.getHeight()) / canvasHeight;

    //Calculate the reference in the bitmap
    double xRefAdjustedToBitmap = mXReference * ratioBitmapToCanvasX;
    double yRefAdjustedToBitmap = mYReference * ratioBitmapToCanvasY;

    //Initialize
    sourceResult.left = 0;
    sourceResult.top = 0;
    sourceResult.right = mBitmap.getWidth();
    sourceResult.bottom = mBitmap.getHeight();

    destResult.left = 0;
    destResult.top = 0;
    destResult.right = bitmapWidth;
    destResult.bottom = bitmapHeight;

    /* X Position Case 1
     * Xref <= 0 and the scaled image reaches past the right edge:
     * only part of the source is shown over the whole destination
     */
    int xOnScreenCase = xRefAdjustedToBitmap < 0 ? -1 : (xRefAdjustedToBitmap == 0 ? 0 : 1);
    if (xOnScreenCase <= 0 && ((mScale * mBitmap.getWidth()) + xRefAdjustedToBitmap >= mBitmap.getWidth()))
    {
      //We found a match in Case 1
      double numScreens = mScale;
      double proportionOfBitmapToShow = 1 / numScreens;

      //start drawing the source at the reference
      double differenceInRef = 0 - xRefAdjustedToBitmap;
      double proportionOfBitmapToSkip = differenceInRef / (mBitmap.getWidth() * mScale);

      double proportionOfBitmapLeftOfLeftEdge = proportionOfBitmapToSkip;
      double proportionOfBitmapLeftOfRightEdge = proportionOfBitmapToSkip + proportionOfBitmapToShow;

      sourceResult.left = (int) (proportionOfBitmapLeftOfLeftEdge * mBitmap.getWidth());
      sourceResult.right = (int) (proportionOfBitmapLeftOfRightEdge * mBitmap.getWidth());
    }
    /* X Position Case 2
     * Xref > 0 and the scaled image ends before the right edge:
     * the whole source is drawn into part of the destination
     */
    else if (xRefAdjustedToBitmap > 0 && ((mScale * mBitmap.getWidth()) + xRefAdjustedToBitmap < mBitmap.getWidth()))
    {
      //We found a match in Case 2

      //start drawing the dest right at the reference
      double proportionOfBitmapLeftOfLeftEdge = xRefAdjustedToBitmap / mBitmap.getWidth();
      double proportionOfBitmapLeftOfRightEdge = proportionOfBitmapLeftOfLeftEdge + mScale;

      destResult.left = (int) (proportionOfBitmapLeftOfLeftEdge * bitmapWidth);
      destResult.right = (int) (proportionOfBitmapLeftOfRightEdge * bitmapWidth);
    }
    /* X Position Case 3
     * Xref <= 0 and the scaled image ends between the left and right edges:
     * the right part of the source is drawn at the left of the destination
     */
    else if ((xOnScreenCase <= 0 && ((mScale * mBitmap.getWidth()) + xRefAdjustedToBitmap <= mBitmap.getWidth())
        && ((mScale * mBitmap.getWidth()) + xRefAdjustedToBitmap > 0)))
    {
      //We found a match in Case 3

      //start drawing the source at the reference
      double differenceInRef = 0 - xRefAdjustedToBitmap;
      double proportionOfBitmapToSkip = differenceInRef / (mBitmap.getWidth() * mScale);

      double proportionOfBitmapLeftOfLeftEdge = proportionOfBitmapToSkip;
      double proportionOfBitmapLeftOfRightEdge = 1;

      sourceResult.left = (int) (proportionOfBitmapLeftOfLeftEdge * mBitmap.getWidth());
      sourceResult.right = (int) (proportionOfBitmapLeftOfRightEdge * mBitmap.getWidth());

      //find proportion of the ImageView to draw and cast to pixels
      double proportionOfBitmapLeftOfRightEdgeDest = (xRefAdjustedToBitmap + (mScale * mBitmap.getWidth())) / mBitmap.getWidth();

      destResult.left = 0;
      destResult.right = (int) (proportionOfBitmapLeftOfRightEdgeDest * bitmapWidth);
    }
    /* X Position Case 4
     * Xref between 0 and the bitmap width and the scaled image reaches past the right edge:
     * the left part of the source is drawn at the right of the destination
     */
    else if ((xRefAdjustedToBitmap >= 0) &&
        (xRefAdjustedToBitmap <= mBitmap.getWidth()) &&
        ((mScale * mBitmap.getWidth()) + xRefAdjustedToBitmap > mBitmap.getWidth()))
    {
      //We found a match in Case 4
      double proportionOfBitmapToShow = (mBitmap.getWidth() - xRefAdjustedToBitmap) / (mBitmap.getWidth() * mScale);

      //start drawing the source where the scale is 1
      double xRefToFitInImage = 0;

      sourceResult.left = (int) xRefToFitInImage;
      sourceResult.right = (int) (proportionOfBitmapToShow * mBitmap.getWidth());

      //find proportion of the Image View to draw and cast to pixels
      double proportionOfBitmapLeftOfRightEdgeDest = xRefAdjustedToBitmap / mBitmap.getWidth();

      destResult.left = (int) (proportionOfBitmapLeftOfRightEdgeDest * bitmapWidth);
      destResult.right = bitmapWidth;
    }
    else
    {
      // This is reached when the scaled image lies wholly left of the view, or starts past its
      // right edge.
      return false; // No X case matched
    }

    /* Y Position Case 1
     * Yref <= 0 and the scaled image reaches past the bottom edge:
     * only part of the source is shown over the whole destination
     */
    if ((yRefAdjustedToBitmap <= 0) &&
        ((mBitmap.getHeight() * mScale) + yRefAdjustedToBitmap >= mBitmap.getHeight()))
    {
      //We found a match in Case 1
      double numScreens = mScale;
      double proportionOfBitmapToShow = 1 / numScreens;

      //start drawing the source at the reference
      double differenceInRef = 0 - yRefAdjustedToBitmap;
      double proportionOfBitmapToSkip = differenceInRef / (mBitmap.getHeight() * mScale);

      double proportionOfBitmapLeftOfLeftEdge = proportionOfBitmapToSkip;
      double proportionOfBitmapLeftOfRightEdge = proportionOfBitmapToSkip + proportionOfBitmapToShow;

      sourceResult.top = (int) (proportionOfBitmapLeftOfLeftEdge * mBitmap.getHeight());
      sourceResult.bottom = (int) (proportionOfBitmapLeftOfRightEdge * mBitmap.getHeight());
    }

    /* Y Position Case 2
     * Yref > 0 and the scaled image ends before the bottom edge:
     * the whole source is drawn into part of the destination
     */
    else if (yRefAdjustedToBitmap > 0 && ((mBitmap.getHeight() * mScale) + yRefAdjustedToBitmap < mBitmap.getHeight()))
    {
      //We found a match in Case 2

      //start drawing the dest right at the reference
      double proportionOfBitmapLeftOfLeftEdge = yRefAdjustedToBitmap / mBitmap.getHeight();
      double proportionOfBitmapLeftOfRightEdge = proportionOfBitmapLeftOfLeftEdge + mScale;

      destResult.top = (int) (proportionOfBitmapLeftOfLeftEdge * bitmapHeight);
      destResult.bottom = (int) (proportionOfBitmapLeftOfRightEdge * bitmapHeight);
    }

    /* Y Position Case 3
     * Yref <= 0 and the scaled image ends between the top and bottom edges:
     * the lower part of the source is drawn at the top of the destination
     */
    else if ((yRefAdjustedToBitmap <= 0) &&
        (((mScale * mBitmap.getHeight()) + yRefAdjustedToBitmap <= mBitmap.getHeight()) &&
        ((mScale * mBitmap.getHeight()) + yRefAdjustedToBitmap > 0)))
    {
      //We found a match in Case 3

      //start drawing the source at the reference
      double differenceInRef = 0 - yRefAdjustedToBitmap;
      double proportionOfBitmapToSkip = differenceInRef / (mBitmap.getHeight() * mScale);

      double proportionOfBitmapLeftOfLeftEdge = proportionOfBitmapToSkip;
      double proportionOfBitmapLeftOfRightEdge = 1;

      sourceResult.top = (int) (proportionOfBitmapLeftOfLeftEdge * mBitmap.getHeight());
      sourceResult.bottom = (int) (proportionOfBitmapLeftOfRightEdge * mBitmap.getHeight());

      //find proportion of the Image View to draw and cast to pixels
      double proportionOfBitmapLeftOfRightEdgeDest = (yRefAdjustedToBitmap + (mScale * mBitmap.getHeight())) / mBitmap.getHeight();

      destResult.top = 0;
      destResult.bottom = (int) (proportionOfBitmapLeftOfRightEdgeDest * bitmapHeight);
    }

    /* Y Position Case 4
     * Yref between 0 and the bitmap height and the scaled image reaches past the bottom edge:
     * the upper part of the source is drawn at the bottom of the destination
     */
    else if ((yRefAdjustedToBitmap >= 0) &&
        (yRefAdjustedToBitmap <= mBitmap.getHeight()) &&
        ((mScale * mBitmap.getHeight()) + yRefAdjustedToBitmap > mBitmap.getHeight()))
    {
      //We found a match in Case 4
      double proportionOfBitmapToShow = (mBitmap.getHeight() - yRefAdjustedToBitmap) / (mBitmap.getHeight() * mScale);

      //start drawing the source where the scale is 1
      double yRefToFitInImage = 0;

      sourceResult.top = (int) yRefToFitInImage;
      sourceResult.bottom = (int) (proportionOfBitmapToShow * mBitmap.getHeight());

      //find proportion of the ImageView to draw and cast to pixels
      double proportionOfBitmapLeftOfRightEdgeDest = yRefAdjustedToBitmap / mBitmap.getHeight();

      destResult.top = (int) (proportionOfBitmapLeftOfRightEdgeDest * bitmapHeight);
      destResult.bottom = bitmapHeight;
    }
    else
    {
      // When this returns false, the X fields of both result rects have already been written.
      return false; // We had a match for X, but not for Y
    }

    return true;
  }

  /**
   * Determine the space between the first two fingers so that we can use this to determine scale
   * 
   * @param event
   *        event the current motion event.
   * @return float distance from first finger to second
   */
  private float distance(MotionEvent event)
  {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Determine the midpoint of the first two fingers
   * 
   * @param point mutated to reflect midpoint of motion event
   * @param event current motion event.
   */
  private void midPoint(PointF point, MotionEvent event)
  {
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x * 0.5f, y * 0.5f);
  }

  /**
   * Handler method to allow actual pan/zoom manipulation
   * All manipulation in zoom is relative to Android View space
   * @param event the current motion event
   * @param screenWidth width of the screen area
   * @param screenHeight height of the screen area
   * @return always false
   */
  public boolean doZoom(MotionEvent event, int screenWidth, int screenHeight)
  {
    // Masking strips the pointer index, so the pointer down and up cases match for any finger.
    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
      case MotionEvent.ACTION_DOWN:
        // A drag adds the finger's movement to the reference saved at touch down.
        mStart.set(event.getX(), event.getY());
        mSavedPoint.set((float) mXReference, (float) mYReference);
        mActionMode = MODE_DRAG;
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        mOldDist = distance(event);
        // The threshold keeps mOldDist above 10, so the later newDist / mOldDist never divides by
        // a tiny or zero distance.
        if (mOldDist > TWO_FINGER_THRESHHOLD_DISTANCE)
        {
          mScaleSave = mScale;
          mActionMode = MODE_ZOOM;

          midPoint(mMidPoint, event);
          // This saves where the midpoint lies as a fraction of the scaled image. Example: width
          // 1000, scale 1, reference 0 and midpoint 500 give 0.5.
          mXUnitSave = (mMidPoint.x - mXReference) / (mScale * screenWidth);
          mYUnitSave = (mMidPoint.y - mYReference) / (mScale * screenHeight);
        }
        break;

      case MotionEvent.ACTION_UP:
      // Lifting any finger ends both drag and zoom. The remaining finger does nothing until a new
      // ACTION_DOWN.
      case MotionEvent.ACTION_POINTER_UP:
        mActionMode = MODE_NONE;
        break;

      case MotionEvent.ACTION_MOVE:
        if (mActionMode == MODE_DRAG)
        {
          mXReference = event.getX() - mStart.x + mSavedPoint.x;
          mYReference = event.getY() - mStart.y + mSavedPoint.y;
        }
        else if (mActionMode == MODE_ZOOM)
        {
          float newDist = distance(event);
          // Moves with the fingers closer than the threshold are ignored, and the last scale is
          // kept.
          if (newDist > TWO_FINGER_THRESHHOLD_DISTANCE)
          {
            double scaleAdjustmentFactor = newDist / mOldDist;
            mScale = mScaleSave * scaleAdjustmentFactor;

            midPoint(mMidPoint, event);

            double correctionToMaintainMidPointX = (mXUnitSave * mScale * screenWidth);
            double correctionToMaintainMidPointY = (mYUnitSave * mScale * screenHeight);

            // The reference is placed so the same image point stays under the midpoint. Continuing
            // the example, spreading to scale 2 with the midpoint still at 500 gives 500 -
            // 0.5*2*1000 = -500.
            mXReference = -(correctionToMaintainMidPointX - mMidPoint.x);
            mYReference = -(correctionToMaintainMidPointY - mMidPoint.y);

          }
        }
        break;
    }
    return false;
  }

}
