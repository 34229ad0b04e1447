package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.evvalor.android.drawlib.model.AnnotationEvent;
import com.evvalor.android.drawlib.model.DrawingModelChangedListener;
import com.evvalor.android.drawlib.model.DrawingObjectSource;
import com.evvalor.android.drawlib.touch.DrawingTouchInterpreter;
import com.evvalor.android.drawlib.touch.ZoomTouchInterpreter;
import com.evvalor.android.drawlib.zoom.ZoomEvent;
import com.evvalor.utilities.ReadonlyTimer;
import com.evvalor.utilities.XLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Keeps three lists: mDrawingObjects holds every object created, including removed ones.
 * mUndoObjectStack holds the visible objects in creation order. mRedoObjectStack holds the copies
 * pushed by undo. Touch and zoom interpreters drive it through the listener callbacks.
 */
public class AnnotationsController implements DrawingObjectSource, ZoomTouchInterpreter.ZoomListener,
    DrawingTouchInterpreter.DrawingListener {
  private final Context mContext;
  private DrawingObjectList mDrawingObjects;
  private DrawingObjectList mUndoObjectStack;
  private DrawingObjectList mRedoObjectStack;
  private Set<DrawingModelChangedListener> mListeners;
  private boolean mCanvasIsLocked;
  private RectF mClipRect;
  private int mClipMode = 0;
  private float mScale = 1.0f;
  private ReadonlyTimer mRecordingTimer;
  private final DrawingObjectFactory mFactory;

  public AnnotationsController(Context context, DrawingObjectFactory factory) {
    mContext = context;
    mDrawingObjects = new DrawingObjectList();
    mUndoObjectStack = new DrawingObjectList();
    mRedoObjectStack = new DrawingObjectList();
    mListeners = new HashSet<DrawingModelChangedListener>();
    mCanvasIsLocked = false;
    mFactory = factory;
  }

  /**
   * Sets the clipping rectangle that is applied to newly created objects.
   * 
   * @param r
   *          the clipping rectangle
   */
  public void setClippingRect(RectF r) {
    mClipRect = r;
  }

  /**
   * Sets the clipping mode that is applied to newly created objects together with the clipping
   * rectangle.
   * 
   * @param mode
   *          the clipping mode
   */
  public void setClippingMode(int mode) {
    mClipMode = mode;
  }

  /**
   * Removes the drawing object instances of type clazz from the collection
   * 
   * @param col
   *          the collection of references
   * @param clazz
   *          the type to remove
   */
  public void removeInstances(Collection<DrawingObject> col, Class<? extends DrawingObject> clazz) {
    for (Iterator<DrawingObject> i = col.iterator(); i.hasNext();) {
      DrawingObject object = i.next();
      Class<? extends DrawingObject> objClass = object.getClass();
      if (objClass.equals(clazz))
        i.remove();
    }
  }

  /**
   * Resets the timing information of all drawing objects.
   */
  public void resetAllDrawingTimes() {
    for (DrawingObject object : mDrawingObjects) {
      object.resetTimes();
    }
  }

  /**
   * Trims the list of drawing objects down to the visible ones, so that removed drawings can be
   * freed.
   */
  public void trimInvisibleObjects() {
    // Replaces the full list with a new list holding only the visible objects, so removed objects
    // lose this reference. Afterwards the current object is the top of the visible stack.
    mDrawingObjects = new DrawingObjectList(mUndoObjectStack);
  }

  /**
   * Adds a new listener to the collection. See {@link AnnotationEvent} for the event types.
   * 
   * @param listener
   *          the new listener
   */
  public void addListener(DrawingModelChangedListener listener) {
    mListeners.add(listener);
  }

  /**
   * Notifies listeners of the event type.
   * 
   * @param type
   *          the event type
   */
  public void notifyListeners(AnnotationEvent type) {
    if (!mListeners.isEmpty()) {
      for (DrawingModelChangedListener l : mListeners) {
        l.onModelChanged(type);
      }
    }
  }

  /**
   * Removes all listeners. Use this method if re-using the controller across activities, so that
   * listeners attached to a previous activity are no longer called.
   */
  public void removeListeners() {
    mListeners.clear();
  }

  /**
   * @return the {@link Stack} of visible objects that can be undone.
   */
  protected Stack<DrawingObject> getUndoObjects() {
    return mUndoObjectStack;
  }

  /**
   * @return the {@link Stack} of redo objects.
   */
  public Stack<DrawingObject> getRedoObjects() {
    return mRedoObjectStack;
  }

  /**
   * Sets the collection of drawing objects to be run through redo.
   */
  public void setRedoObjects(Collection<DrawingObject> objects) {
    mRedoObjectStack.clear();
    for (DrawingObject object : objects) {
      mRedoObjectStack.push(object);
    }
  }

  /**
   * @return the list of all drawing objects, including removed ones.
   */
  public DrawingObjectList getDrawingObjects() {
    return mDrawingObjects;
  }

  @Override
  public List<DrawingObject> getVisibleObjects() {
    return mUndoObjectStack;
  }

  @Override
  public DrawingObject getCurrentDrawingObject() {
    // The current object is the last one added to the full list. It may have since been removed
    // from the visible stack.
    return (mDrawingObjects.empty()) ? null : mDrawingObjects.peek();
  }

  public int getVisibleObjectCount() {
    return mUndoObjectStack.size();
  }

  public DrawingObject getNextRedoObject() {
    return (mRedoObjectStack.empty()) ? null : mRedoObjectStack.peek();
  }

  public DrawingObject getNextUndoObject() {
    return (mUndoObjectStack.empty()) ? null : mUndoObjectStack.peek();
  }

  /**
   * Locks the canvas against drawing.
   */
  public void lock() {
    mCanvasIsLocked = true;
  }

  /**
   * Unlocks the canvas (i.e. allows user to draw again) after the canvas has been locked with
   * {@link #lock()}.
   */
  public void unlock() {
    mCanvasIsLocked = false;
  }

  /**
   * This is a communication method between the TouchInterpreter and the AnnotationsController.
   * 
   * @param action
   *          int, can be MotionEvent actions like {@link MotionEvent#ACTION_DOWN} or
   *          {@link MotionEvent#ACTION_MOVE}, or 100 (cancel) and 101 (double tap).
   * @param floatX
   *          double, x coordinate scaled to known screen size.
   * @param floatY
   *          double, y coordinate scaled to known screen size.
   * @return always true.
   */
  @Override
  public boolean handleEvent(int pointerIndex, double floatX, double floatY, int action,
      boolean mirrored) {
    // A locked canvas drops the event without notifying listeners and still reports it as
    // consumed.
    if (mCanvasIsLocked) {
      return true;
    }
    AnnotationEvent event = AnnotationEvent.NONE;
    // A null mode means no object is created on ACTION_DOWN. Later events then act on the previous
    // current object, if any.
    Integer drawingMode = mFactory.getDrawingMode();

    switch (action) {
    case MotionEvent.ACTION_DOWN:
      // create a new object to scribble onto.
      if (drawingMode != null) {
        event = AnnotationEvent.CREATED;
        float[] widths = DrawingObjectFactory.paintWidthsForScaleAndSize(mScale,
            mFactory.getExportWidth(), mFactory.getExportHeight());
        float borderWidth = widths[0];
        float penWidth = widths[1];
        DrawingObject newObject = mFactory.drawingObjectForCurrentConfig(borderWidth, penWidth,
            mScale);
        // When input is mirrored, objects that cannot be mirrored are placed at (-1, -1) instead
        // of the touch point.
        if (mirrored && !newObject.isMirrorable()) {
          newObject.setOrigin(getTimestampOrDefaultZero(), -1.0, -1.0);
          newObject.setEndpoint(pointerIndex, getTimestampOrDefaultZero(), -1.0, -1.0);
        } else {
          newObject.setOrigin(getTimestampOrDefaultZero(), floatX, floatY);
          // set the endpoint to the initial gesture spot for now.
          newObject.setEndpoint(pointerIndex, getTimestampOrDefaultZero(), floatX, floatY);
        }

        // only apply clipping when a clipping rect has been set.
        if (mClipRect != null) {
          newObject.setClippingRect(mClipRect);
          newObject.setClippingMode(mClipMode);
        }

        // add to our object list.
        addDrawingObject(newObject);
        // A new drawing empties redo, so redo never replays an object onto a history that has
        // since changed.
        mRedoObjectStack.clear();
      }

      break;

    case MotionEvent.ACTION_MOVE:
    case MotionEvent.ACTION_POINTER_DOWN:
    case MotionEvent.ACTION_POINTER_UP:
      // The event is reported as IN_PROGRESS even when there is no current object to update.
      event = AnnotationEvent.IN_PROGRESS;
      // update endpoint of the object
      DrawingObject drawingObject = getCurrentDrawingObject();
      if (drawingObject != null) {
        if (mirrored && !drawingObject.isMirrorable()) {
          drawingObject.setEndpoint(pointerIndex, getTimestampOrDefaultZero(), -1.0, -1.0);
        } else {
          drawingObject.setEndpoint(pointerIndex, getTimestampOrDefaultZero(), floatX, floatY);
        }
      }
      break;

    case MotionEvent.ACTION_UP:
      DrawingObject currentObject = getCurrentDrawingObject();
      if (currentObject != null) {
        event = AnnotationEvent.COMPLETE;

        if (!currentObject.isComplete()) {
          currentObject.setIsComplete(true);
        }

        // Such objects are marked removed at release and leave the visible stack, but stay in the
        // full list.
        if (currentObject.removeWhenReleased()) {
          currentObject.removeAt(getTimestampOrDefaultZero());
          mUndoObjectStack.remove(currentObject);
        }
      }
      break;

    // 100 and 101 are custom action codes for cancel and double tap, outside the MotionEvent
    // range.
    case 100:
      // cancel
      event = AnnotationEvent.CANCELLED;
      // cancelCurrentObject sends its own CANCELLED when it removes something, so listeners can
      // receive CANCELLED twice.
      cancelCurrentObject();
      break;
    case 101:
      // double tap: drop an object that was only just created
      DrawingObject doubleTappedObject = getCurrentDrawingObject();
      if (doubleTappedObject != null) {
        // Wall-clock time, not the recording timer, is compared here. Only an object created
        // within the double-tap timeout, such as one started by the first tap, is dropped from
        // both lists.
        long objectTimeSinceCreation = System.currentTimeMillis()
            - doubleTappedObject.getSystemCreationTime();
        if (objectTimeSinceCreation < ViewConfiguration.getDoubleTapTimeout()) {
          mDrawingObjects.remove(doubleTappedObject);
          mUndoObjectStack.remove(doubleTappedObject);
          restorePreviousInstance(doubleTappedObject);
        }
      }
      break;
    default:
      break;
    }

    // Listeners are notified for every handled action, including NONE.
    notifyListeners(event);

    return true;
  }

  public Integer getCurrentDrawingMode() {
    return mFactory.getDrawingMode();
  }

  public void cancelCurrentObject() {
    DrawingObject currentObject = getCurrentDrawingObject();
    // Completed objects are never cancelled; only an object still being drawn is dropped from both
    // lists.
    if (currentObject != null && !currentObject.isComplete()) {
      mDrawingObjects.remove(currentObject);
      mUndoObjectStack.remove(currentObject);
      restorePreviousInstance(currentObject);
      notifyListeners(AnnotationEvent.CANCELLED);
    }
  }

  @Override
  public boolean handleScaleEvent(ZoomEvent event, int pointerCount) {
    // Only stored; the scale takes effect on the next ACTION_DOWN, when it sets the pen and border
    // widths.
    mScale = event.scale;
    return true;
  }

  public void shutdown() {}

  /**
   * Every visible object is marked removed at the current time but kept in the full list.
   */
  public void clear() {
    while (!mUndoObjectStack.isEmpty()) {
      DrawingObject object = mUndoObjectStack.pop();

      // mark as removed; the object stays in the drawing objects list.
      object.removeAt(getTimestampOrDefaultZero());
      object.setIsComplete(true);
    }

    // must clear the redo objects.
    mRedoObjectStack.clear();
    notifyListeners(AnnotationEvent.CLEARED);
  }

  private long getTimestampOrDefaultZero() {
    // Without a timer every origin, endpoint and removal timestamp is 0.
    return (mRecordingTimer == null) ? 0 : mRecordingTimer.elapsedTime();
  }

  private void restorePreviousInstance(DrawingObject object) {
    if (!object.isSingleInstance()) {
      return;
    }
    for (int i = mUndoObjectStack.size() - 1; i >= 0; i--) {
      DrawingObject instance = mUndoObjectStack.get(i);
      if (instance.getClass() == object.getClass()) {
        instance.restore();
        break;
      }
    }
  }

  public boolean canRedo() {
    return !mRedoObjectStack.isEmpty();
  }

  /**
   * Adds the object to the drawing objects and the undo stack. If the object is single-instance,
   * earlier non-removed objects of the same class are marked as removed.
   * 
   * @param object
   *          the object to add
   */
  private void addDrawingObject(DrawingObject object) {
    // Marks earlier visible objects of the exact same class as removed. They stay on the visible
    // stack, so undo can restore one of them.
    if (object.isSingleInstance()) {

      /** Note: 'single-instance' means only one instance of the class can be current/active/on the screen */

      for (DrawingObject existingObject : mUndoObjectStack) {
        Class<? extends DrawingObject> myClass = object.getClass();
        Class<? extends DrawingObject> otherClass = existingObject.getClass();
        if ((myClass == otherClass) && (!existingObject.isRemoved())) {
          existingObject.removeAt(getTimestampOrDefaultZero());
        }
      }
    }

    mDrawingObjects.push(object);
    mUndoObjectStack.push(object);
  }

  /**
   * The redone object gets a fresh start time and goes through addDrawingObject. A single-instance
   * object therefore hides the earlier one of its class again.
   */
  public boolean redo() {
    if (canRedo()) {
      DrawingObject object = mRedoObjectStack.pop();
      object.setStartTime(getTimestampOrDefaultZero());
      object.restore();
      addDrawingObject(object);
      notifyListeners(AnnotationEvent.REDO);
      return true;
    }
    return false;
  }

  public boolean canUndo() {
    return !mUndoObjectStack.isEmpty();
  }

  public boolean undo() {
    if (canUndo()) {
      DrawingObject object = mUndoObjectStack.pop();
      // Redo receives a factory copy; the original stays in the full list marked removed at the
      // current time.
      DrawingObject obj = mFactory.getCopy(object);

      mRedoObjectStack.push(obj);

      object.removeAt(getTimestampOrDefaultZero());
      object.setIsComplete(true);

      // single-instance objects bring back the previous instance of their type
      if (object.isSingleInstance()) {
        // Walks from the top of the stack down, so the most recent object of the same class is
        // restored.
        for (int i = mUndoObjectStack.size() - 1; i >= 0; i--) {
          // find the most recent visible object of this type and restore it
          DrawingObject instance = mUndoObjectStack.get(i);
          XLog.x(this, "Existing Object: %s", instance.toString());
          if (instance.getClass() == object.getClass()) {

            XLog.x(this, "Restoring: %s", instance.toString());

            instance.restore();

            // restore only ONE instance of this type
            break;
          }
        }
      }
      notifyListeners(AnnotationEvent.UNDO);
      return true;
    }
    return false;
  }

  /**
   * Take a collection of {@link DrawingObject}, and use them for this class's drawing properties.
   * The objects in the collection will end up in the this collection, so the incoming collection
   * should be a copy.
   */
  public void setDrawingObjects(Collection<DrawingObject> objects) {
    // clear the drawing objects
    mDrawingObjects.clear();
    mUndoObjectStack.clear();

    // take the incoming objects, and use them
    for (DrawingObject object : objects) {
      mDrawingObjects.add(object);

      // only objects that have not been removed are visible
      if (!object.isRemoved()) {
        mUndoObjectStack.add(object);
      }
    }

    // notify listeners
    notifyListeners(AnnotationEvent.BATCH);
  }

  public void setTimer(ReadonlyTimer timer) {
    this.mRecordingTimer = timer;
  }

  @Override
  public void onGestureConsumedEvent(int gestureType) {
    // The gesture type is passed as the action code with zero coordinates, e.g. 100 cancels the
    // current object.
    handleEvent(0, 0.0, 0.0, gestureType, false);
  }
}
