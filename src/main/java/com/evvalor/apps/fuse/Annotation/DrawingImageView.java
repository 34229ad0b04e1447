package com.evvalor.apps.fuse.Annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvalor.android.drawlib.drawingobject.AnnotationsController;
import com.evvalor.android.drawlib.drawingobject.DrawingObject;
import com.evvalor.android.drawlib.drawingobject.DrawingObjectFactory;
import com.evvalor.android.drawlib.drawingobject.Scribble;
import com.evvalor.android.drawlib.drawingobject.TimeStampPoint;
import com.evvalor.android.drawlib.touch.DrawingTouchInterpreter;
import com.evvalor.android.drawlib.touch.TouchView;
import com.evvalor.android.drawlib.view.DrawingView;
import com.evvalor.apps.fuse.ImageHelpers;
import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.XLog;
import com.evvalor.widget.ScaledRelativeLayout;

import java.util.ArrayList;
import java.util.Stack;

/** 
 * Displays a Bitmap along with DrawingView and TouchView on top of it 
 */
public class DrawingImageView extends ScaledRelativeLayout
{
  /**
   * Wiring order matters: touches reach the interpreter, the interpreter feeds the controller, and
   * the controller notifies the drawing view, which also reads its objects from the controller.
   * The factory is created with a fixed 640x480 size.
   */
  public DrawingImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    inflate(context, R.layout.annotation_frame, this);
    mDrawingView = (DrawingView) findViewById((R.id.drawingView));
    mTouchView = (TouchView) findViewById((R.id.touchView));
    mImageView = (ScalingImageView) findViewById((R.id.imageView));

    // Create AnnotationsController, link to DrawingView, and link to touch view
    mDrawingFactory = new DrawingObjectFactory(getContext(), 640, 480);
    mDrawingController = new AnnotationsController(getContext(), mDrawingFactory);
    mDrawingController.addListener(mDrawingView);
    mDrawingView.setDataSource(mDrawingController);
    mDrawingView.setEnableCache(false);

    // Create DrawingTouchInterpretor and link to controller
    mTouchInterpreter = new DrawingTouchInterpreter(mTouchView, 0);
    mTouchView.addInterpretor(mTouchInterpreter);
    mTouchInterpreter.setDataSource(mDrawingController);
    mTouchInterpreter.addDrawingListener(mDrawingController);

    // Initialize transform state
    mPrevScale = 1.0;
    mPrevXPos = 0.0;
    mPrevYPos = 0.0;
  }

  @Override
  public Parcelable onSaveInstanceState()
  {
    XLog.x(this, "Saving DrawingImageView state");
    Bundle b = new Bundle();

    // The super state is nested under its own key, so onRestoreInstanceState can hand the
    // framework back exactly the Parcelable it produced.
    b.putParcelable(STATE_KEY_SUPER_STATE, super.onSaveInstanceState());

    // Both stacks are stored as Serializable, so they can only be written if every object they
    // hold can be serialized.
    b.putSerializable(STATE_KEY_REDO_STACK, getController().getRedoObjects());
    b.putSerializable(STATE_KEY_DRAW_STACK, getController().getDrawingObjects());

    return b;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state)
  {
    XLog.x(this, "Restoring DrawingImageView state");

    if (state instanceof Bundle)
    {
      Bundle b = (Bundle) state;

      Parcelable superState = b.getParcelable(STATE_KEY_SUPER_STATE);

      if (superState != null)
      {
        super.onRestoreInstanceState(superState);
      }

      // Restore happens only when both stacks are present and both are Stacks; otherwise the
      // controller keeps whatever objects it already has.
      if ((b.containsKey(STATE_KEY_DRAW_STACK)) && b.containsKey(STATE_KEY_REDO_STACK))
      {
        Object redoStackObj = b.get(STATE_KEY_REDO_STACK);
        Object drawStackObj = b.get(STATE_KEY_DRAW_STACK);

        if (redoStackObj instanceof Stack<?> && drawStackObj instanceof Stack<?>)
        {
          // These casts are unchecked; the element types of the restored stacks are not verified.
          Stack<DrawingObject> redoStack = (Stack<DrawingObject>) redoStackObj;
          Stack<DrawingObject> drawStack = (Stack<DrawingObject>) drawStackObj;
          getController().setRedoObjects(redoStack);
          getController().setDrawingObjects(drawStack);
        }
      }
    }
  }

  /**
   * Mark previous position of image 
   * Whenever the scale changes, mark the points for the drawing 
   * objects to be in the correct position
   * @param scaleFactor The scaling factor to be applied to the image
   * @param newVPaddingLeft The scaled padding to the left of the image
   * @param newVPaddingTop The scaled padding above the image
   * @param imgViewWidth The width of the view
   * @param imgViewHeight The height of the view
   */
  public void AdjustObjectsToNewPosition(
      double scaleFactor, 
      double newVPaddingLeft, 
      double newVPaddingTop, 
      int imgViewWidth, 
      int imgViewHeight)
  {
    // Points are fractions of the view size. Each point is first mapped back through the previous
    // scale and padding, then forward through the new ones. Example: width 1000, previous scale 1
    // and padding 0, new scale 2 and padding left 100: x 0.25 becomes 0.25*2 + 100/1000 = 0.6. A
    // later call with scale 1 and padding 0 gives (0.6 - 0.1)/2 = 0.25 again.
    for (DrawingObject drawingObject : getController().getDrawingObjects())
    {
      // Only Scribble points are moved; other drawing objects keep their coordinates.
      if (drawingObject instanceof Scribble)
      {
        ArrayList<Stack<TimeStampPoint>> pointSets = drawingObject.getEndPointStacks();

        // For each list, adjust the objects to the new scale
        for (int j = 0; j < pointSets.size(); j++)
        {
          Stack<TimeStampPoint> pointSet = pointSets.get(j);
          for (int i = 0; i < pointSet.size(); ++i)
          {
            //remove old scale values
            pointSet.get(i).x = pointSet.get(i).x - (mPrevXPos / imgViewWidth);
            // This is the exact inverse of the steps below: subtract the offset, then divide. A
            // zero previous scale or a zero view size gives Infinity or NaN.
            pointSet.get(i).x = pointSet.get(i).x / mPrevScale;
            pointSet.get(i).y = pointSet.get(i).y - (mPrevYPos / imgViewHeight);
            pointSet.get(i).y = pointSet.get(i).y / mPrevScale;

            //add new scale values
            pointSet.get(i).x = pointSet.get(i).x * scaleFactor;
            pointSet.get(i).x = pointSet.get(i).x + (newVPaddingLeft / imgViewWidth);
            pointSet.get(i).y = pointSet.get(i).y * scaleFactor;
            pointSet.get(i).y = pointSet.get(i).y + (newVPaddingTop / imgViewHeight);
          }
        }
      }
    }

    // Save current position
    mPrevScale = scaleFactor;
    mPrevXPos = newVPaddingLeft;
    mPrevYPos = newVPaddingTop;
  }

  /**
   * The short bound always becomes v and the long bound h, whatever the orientation. Example:
   * ratio 2 with 1080x1920 gives v=540 and h=960, with the fractions cut off by the int casts.
   */
  public void setStrokeThickness(double viewToCanvasRatio, int boundInWidth, int boundInHeight)
  {
    int h, v;
    if (boundInWidth < boundInHeight)
    { // portrait mode
      v = (int) (boundInWidth / viewToCanvasRatio);
      h = (int) (boundInHeight / viewToCanvasRatio);
    }
    else
    {
      v = (int) (boundInHeight / viewToCanvasRatio);
      h = (int) (boundInWidth / viewToCanvasRatio);

    }
    for (DrawingObject drawingObject : getController().getDrawingObjects())
    {
      if (drawingObject instanceof Scribble)
      {
        drawingObject.setExportSize(v, h);
      }
    }
  }

  /** mCurrentImage is the shared bitmap displayed by the image view */
  public void setImage(Uri uri, int maxWidth, int maxHeight)
  {
    // Recycle the old bitmap
    if (mCurrentImage != null)
    {
      // The previous bitmap is recycled before the next one loads, so callers of getBitmap must
      // not keep using an old result.
      mCurrentImage.recycle();
    }

    // The larger of the two limits is passed as a single size bound.
    mCurrentImage = ImageHelpers.loadScaledImageInCorrectOrientation(uri.getPath(), Math.max(maxWidth, maxHeight));
    if (mCurrentImage == null)
    {
      Log.e(TAG, "mCurrentImage is null for uri:" + uri.toString());
      mImageView.setImageBitmap(null);
    }
    else
    {
      // Set the image view to the image bitmap
      mImageView.setImageBitmap(mCurrentImage);
      mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

      // Ensure that transform state is reset so that positions don't persist across images
      mPrevScale = 1.0;
      mPrevXPos = 0.0;
      mPrevYPos = 0.0;

      // Relayout children and parent to reflect image in the right spot
      setScale(mCurrentImage.getWidth(), mCurrentImage.getHeight());
    }
  }

  /**
   * The stored transform and the image view's pan/zoom are reset together, so later point
   * adjustments start from the same state the image shows.
   */
  public void resetScalingToDefault()
  {
    mPrevScale = 1.0;
    mPrevXPos = 0.0;
    mPrevYPos = 0.0;
    getScaleImageView().resetScaleToDefault();
  }

  public Bitmap getBitmap()
  {
    return mCurrentImage;
  }

  public AnnotationsController getController()
  {
    return mDrawingController;
  }

  public DrawingObjectFactory getFactory()
  {
    return mDrawingFactory;
  }

  public DrawingView getDrawingView()
  {
    return mDrawingView;
  }

  public TouchView getTouchView()
  {
    return mTouchView;
  }

  /**
   * Enables or disables this DrawingImageView and all it's children
   * Note: on return, the input ViewGroup is disabled!
   */
  public void enableTouch(ViewGroup g, boolean enableTouch)
  {
    // Each child gets the flag and nested groups are walked recursively. Every recursive call ends
    // by disabling its own group.
    int numChildren = g.getChildCount();
    for (int i = 0; i < numChildren; i++)
    {
      View v = g.getChildAt(i);
      v.setEnabled(enableTouch);
      if (v instanceof ViewGroup)
      {
        enableTouch((ViewGroup) v, enableTouch);
      }
    }
    g.setEnabled(false);
  }

  public ScalingImageView getScaleImageView()
  {
    return mImageView;
  }

  private ScalingImageView mImageView;
  private DrawingView mDrawingView;
  private TouchView mTouchView;

  private AnnotationsController mDrawingController;
  private DrawingObjectFactory mDrawingFactory;
  private DrawingTouchInterpreter mTouchInterpreter;

  private Bitmap mCurrentImage;

  /**
   * These belong to each instance. They are reset in the constructor, in setImage and in
   * resetScalingToDefault.
   */
  private double mPrevScale = 1.0;
  private double mPrevXPos;
  private double mPrevYPos;

  private static final String STATE_KEY_DRAW_STACK = "drawStack";
  private static final String STATE_KEY_REDO_STACK = "redoStack";
  private static final String STATE_KEY_SUPER_STATE = "superState";
  private static final String TAG = "DrawingImageView";

}
