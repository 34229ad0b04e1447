/*
 * Keeps the annotation model behind a drawing view: touch events create and update drawing
 * objects, undo and redo move them between stacks, and listeners hear of each change. Three
 * DrawingObjectList stacks are shared. mDrawingObjects holds every object ever added, including
 * ones later removed; its top is the object that moves and releases act on. mUndoObjectStack holds
 * what is visible, in drawing order, and mRedoObjectStack holds clones of undone objects. Removal
 * is recorded as a timestamp on the object, taken from the optional recording timer or 0 without
 * one.
 */
package com.evvalor.widget.drawingobject;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.evvalor.utilities.ReadonlyTimer;
import com.evvalor.utilities.XLog;
import com.evvalor.widget.DrawingModelChangedListener;
import com.evvalor.widget.DrawingView;
import com.evvalor.widget.DrawingView.AnnotationEvent;
import com.evvalor.widget.touch.DrawingTouchInterpreter;
import com.evvalor.widget.touch.ZoomTouchInterpreter;
import com.evvalor.widget.zoom.ZoomEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class AnnotationsController implements DrawingView.DrawingObjectSource, ZoomTouchInterpreter.ZoomListener,
      DrawingTouchInterpreter.DrawingListener
{

   /**
    * Every added object stays here after undo or clear, which only timestamp it as removed; only a
    * double-tap drop, a cancel or trimInvisibleObjects takes objects out.
    */
   DrawingObjectList mDrawingObjects;
   /**
    * Doubles as the visible list and the undo history; getVisibleObjects and getUndoObjects hand
    * out this same instance, so callers see changes live.
    */
   DrawingObjectList mUndoObjectStack;
   /**
    * Holds clones, not the undone objects; every ACTION_DOWN that creates an object empties it.
    */
   DrawingObjectList mRedoObjectStack;
   Set<DrawingModelChangedListener> mListeners;
   /**
    * Modes whose mirrored input is moved to (-1, -1); the constructor seeds mode 8.
    */
   List<Integer> mDrawingModesNotToMirror;
   RectF mClipRect;
   /**
    * Copied onto new objects together with mClipRect, and only while a clip rect is set.
    */
   int mClipMode = 0;

   ReadonlyTimer mRecordingTimer;

   DrawingObjectFactory mFactory;
   Context mContext;
   /**
    * Scale of the last zoom event; it picks the paint widths of objects created afterwards and
    * leaves existing ones unchanged.
    */
   float mScale = 1f;

   /**
    * While true, handleEvent ignores input and notifies nobody, yet still returns true.
    */
   boolean mCanvasIsLocked;

   public AnnotationsController(Context context, DrawingObjectFactory factory)
   {
      mContext = context;
      mDrawingObjects = new DrawingObjectList();
      mUndoObjectStack = new DrawingObjectList();
      mRedoObjectStack = new DrawingObjectList();
      mListeners = new HashSet<DrawingModelChangedListener>();
      mCanvasIsLocked = false;
      mFactory = factory;

      mDrawingModesNotToMirror = new ArrayList<Integer>();
      mDrawingModesNotToMirror.add(8);
   }

   public void shutdown()
   {
   }

   public void setClippingRect(RectF clippingRect)
   {
      mClipRect = clippingRect;
   }

   public void setClippingMode(int clippingMode)
   {
      mClipMode = clippingMode;
   }

   public void setDrawingObjectFactory(DrawingObjectFactory factory)
   {
      mFactory = factory;
   }

   /**
    * Matches the exact runtime class, so subclasses survive: removing Line instances leaves every
    * Arrow in place because Arrow extends Line.
    */
   public void removeInstances(Collection<DrawingObject> objects, Class< ? extends DrawingObject> clazz)
   {
      Iterator<DrawingObject> i = objects.iterator();
      while (i.hasNext())
      {
         DrawingObject object = i.next();
         if (object.getClass().equals(clazz))
         {
            i.remove();
         }
      }
   }

   public void resetAllDrawingTimes()
   {
      for (DrawingObject o : mDrawingObjects)
         o.resetTimes();
   }

   public void trimInvisibleObjects()
   {
      // Rebuilds the full list from the visible objects, so objects removed by undo or clear drop
      // out of it.
      mDrawingObjects = new DrawingObjectList(mUndoObjectStack);
   }

   public void addListener(DrawingModelChangedListener listener)
   {
      mListeners.add(listener);
   }

   /**
    * Called with NONE as well, for example when handleEvent gets an action it does not handle.
    */
   public void notifyListeners(DrawingView.AnnotationEvent eventType)
   {
      if (!mListeners.isEmpty())
      {
         for (DrawingModelChangedListener listener : mListeners)
            listener.onModelChanged(eventType);
      }
   }

   public void removeListeners()
   {
      mListeners.clear();
   }

   protected Stack<DrawingObject> getUndoObjects()
   {
      return mUndoObjectStack;
   }

   public Stack<DrawingObject> getRedoObjects()
   {
      return mRedoObjectStack;
   }

   /**
    * Pushes in iteration order, so the last element of objects becomes the next one redo pops.
    */
   public void setRedoObjects(Collection<DrawingObject> objects)
   {
      mRedoObjectStack.clear();
      for (DrawingObject o : objects)
         mRedoObjectStack.push(o);
   }

   public void addDrawingModeNotToMirror(int drawingMode)
   {
      mDrawingModesNotToMirror.add(drawingMode);
   }

 
   public DrawingObjectList getDrawingObjects()
   {
      return mDrawingObjects;
   }

   @Override
   public List<DrawingObject> getVisibleObjects()
   {
      return mUndoObjectStack;
   }

   @Override
   public DrawingObject getCurrentDrawingObject()
   {
      return !mDrawingObjects.empty() ? mDrawingObjects.peek() : null;
   }

   public int getVisibleObjectCount()
   {
      return mUndoObjectStack.size();
   }

   public DrawingObject getNextRedoObject()
   {
      return !mRedoObjectStack.empty() ? mRedoObjectStack.peek() : null;
   }

   public DrawingObject getNextUndoObject()
   {
      return !mUndoObjectStack.empty() ? mUndoObjectStack.peek() : null;
   }

   public void lock()
   {
      this.mCanvasIsLocked = true;
   }

   public void unlock()
   {
      this.mCanvasIsLocked = false;
   }

   /**
    * Only marks the object complete; the endpoint set by the last move stays as the final one.
    */
   public void finishDrawingObject(DrawingObject object, double xPercent, double yPercent)
   {
      object.setIsComplete(true);
   }

   @Override
   public boolean handleEvent(int pointerId, double xPercent, double yPercent, int action, boolean mirrored)
   {
      if (!this.mCanvasIsLocked)
      {
         AnnotationEvent eventType = AnnotationEvent.NONE;

         ToolConfig config = this.mFactory.getConfig();
         if (config != null)
         {
            int drawingMode = config.getDrawingMode();
            // The object is still created and stored, only at (-1, -1), while unmirrored input in
            // the same mode is kept.
            if (mirrored && mDrawingModesNotToMirror.contains(drawingMode))
            {
               // Throw away object
               xPercent = -1;
               yPercent = -1;
            }

         }

         switch (action)
         {
         case MotionEvent.ACTION_DOWN:
            if (config != null)
            {
               eventType = AnnotationEvent.CREATED;
               // Widths come from the current zoom scale, so a stroke drawn while zoomed in gets
               // widths for that scale.
               float[] widths = DrawingObjectFactory.paintWidthsForScale(this.mScale);
               DrawingObject object = this.mFactory.drawingObjectForCurrentConfig(widths[0], widths[1], this.mScale);
               // Origin and first endpoint are the press point, so a new shape starts with zero
               // size and grows on moves.
               object.setOrigin(getTimestampOrDefaultZero(), xPercent, yPercent);
               object.setEndpoint(pointerId, getTimestampOrDefaultZero(), xPercent, yPercent);
               if (mClipRect != null)
               {
                  object.setClippingRect(mClipRect);
                  object.setClippingMode(mClipMode);
               }
               addDrawingObject(object);
               // A new drawing ends the redo history.
               mRedoObjectStack.clear();
            }
            break;
         // Actions 5 and 6 are handled like a move and update the endpoint for pointerId;
         // IN_PROGRESS is sent even when no object exists.
         case 5:
         case 6:
         case MotionEvent.ACTION_MOVE:
            eventType = AnnotationEvent.IN_PROGRESS;
            DrawingObject object = getCurrentDrawingObject();
            if (object != null)
               object.setEndpoint(pointerId, getTimestampOrDefaultZero(), xPercent, yPercent);
            break;
         case MotionEvent.ACTION_UP:
            object = getCurrentDrawingObject();
            if (object != null)
            {
               eventType = AnnotationEvent.COMPLETE;
               if (!object.isComplete())
               {
                  finishDrawingObject(object, xPercent, yPercent);
               }
               // Such objects are timestamped as removed and hidden, yet stay in mDrawingObjects.
               if (object.removeWhenReleased())
               {
                  object.removeAt(getTimestampOrDefaultZero());
                  mUndoObjectStack.remove(object);
               }
            }
            break;
         case 100:
            eventType = AnnotationEvent.CANCELLED;
            // When the current object is incomplete, cancelCurrentObject notifies CANCELLED too,
            // so listeners get it twice.
            cancelCurrentObject();
            break;
         case 101:
            // Drop an object created within the double-tap timeout
            object = getCurrentDrawingObject();
            if (object != null)
            {
               long delay = ViewConfiguration.getDoubleTapTimeout();
               // Only an object created less than the double-tap timeout ago is dropped from both
               // lists; an older one is kept.
               if ((System.currentTimeMillis() - object.getSystemCreationTime()) < delay)
               {
                  this.mDrawingObjects.remove(object);
                  this.mUndoObjectStack.remove(object);
                  restorePreviousInstance(object);
               }
            }
            break;
         }
         // Every unlocked call notifies once here, with NONE for an ACTION_DOWN without config.
         notifyListeners(eventType);
      }
      return true;
   }

   // the important part for figuring out the timer value
   private long getTimestampOrDefaultZero()
   {
      // Without a timer every creation, start and removal time is 0.
      return (mRecordingTimer != null) ? mRecordingTimer.elapsedTime() : 0;
   }

   public void setTimer(ReadonlyTimer timer)
   {
      this.mRecordingTimer = timer;
   }

   private void addDrawingObject(DrawingObject toAdd)
   {

      // Earlier visible objects of the exact same class are timestamped as removed but left on the
      // undo stack, so undo or cancel can restore them.
      if (toAdd.isSingleInstance())
      {
         Iterator<DrawingObject> iter = mUndoObjectStack.iterator();
         while (iter.hasNext())
         {
            DrawingObject object = iter.next();
            if (object.getClass() == toAdd.getClass())
            {
               if (!object.isRemoved())
               {
                  // Set the earlier instance to be removed.
                  object.removeAt(getTimestampOrDefaultZero());
               }
            }
         }
      }
      mDrawingObjects.push(toAdd);
      mUndoObjectStack.push(toAdd);
   }

   public boolean canRedo()
   {
      return !mRedoObjectStack.isEmpty();
   }

   /**
    * Pops a clone, restarts it at the current time and re-adds it, so the single-instance rule
    * hides earlier instances again; the redo stack is not cleared.
    */
   public boolean redo()
   {
      boolean result = false;
      if (canRedo())
      {
         DrawingObject newRedoObject = mRedoObjectStack.pop();
         long newTimeStamp = getTimestampOrDefaultZero();
         newRedoObject.setStartTime(newTimeStamp);
         newRedoObject.restore();
         addDrawingObject(newRedoObject);
         notifyListeners(AnnotationEvent.REDO);
         result = true;
      }
      return result;
   }

   public boolean canUndo()
   {
      return !mUndoObjectStack.isEmpty();
   }

   /**
    * The undone object stays in mDrawingObjects with a removal time, while a clone goes to redo;
    * for single-instance types the topmost remaining visible object of the same class is restored.
    */
   public boolean undo()
   {
      boolean result = true;
      if (canUndo())
      {
         DrawingObject o = mUndoObjectStack.pop();
         DrawingObject newRedoObject = o.clone();
         mRedoObjectStack.push(newRedoObject);
         o.removeAt(getTimestampOrDefaultZero());
         o.setIsComplete(true);

         if (o.isSingleInstance())
         {
            //Need to restore the one permitted of this type
            for (int i = mUndoObjectStack.size() - 1; i >= 0; i--)
            {
               DrawingObject object = mUndoObjectStack.get(i);
               XLog.x(this, "Existing Object: %s", object.toString());
               if (object.getClass() == o.getClass())
               {
                  XLog.x(this, "Restoring: %s", object.toString());
                  object.restore();
                  break;
               }
            }
         }
         notifyListeners(AnnotationEvent.UNDO);
      }
      else
      {
         result = false;
      }
      return result;
   }

   /**
    * All objects go to the full list but only those not removed become visible, in the given
    * order; the redo stack is left as it was.
    */
   public void setDrawingObjects(Collection<DrawingObject> objects)
   {
      mDrawingObjects.clear();
      mUndoObjectStack.clear();
      for (DrawingObject o : objects)
      {
         mDrawingObjects.add(o);
         if (!o.isRemoved())
            mUndoObjectStack.add(o);
      }
      notifyListeners(AnnotationEvent.BATCH);
   }

   /**
    * Every visible object is timestamped as removed and the redo stack is emptied, so after a
    * clear there is nothing left to undo or redo.
    */
   public void clear()
   {
      while (!mUndoObjectStack.isEmpty())
      {
         DrawingObject o = mUndoObjectStack.pop();
         o.removeAt(getTimestampOrDefaultZero());
         o.setIsComplete(true);
      }
      mRedoObjectStack.clear();
      notifyListeners(AnnotationEvent.CLEARED);
   }

   @Override
   public boolean handleScaleEvent(ZoomEvent event, int trackId)
   {

      //Remember the scale for objects created afterwards
      this.mScale = event.scale;
      return true;
   }

   /**
    * Replays the action as pointer 0 at (0, 0), unmirrored.
    */
   @Override
   public void onGestureConsumedEvent(int action)
   {
      handleEvent(0, 0.0, 0.0, action, false);
   }

   /**
    * Unlike handleEvent, this reads the config without a null check.
    */
   public int getCurrentDrawingMode()
   {
      return this.mFactory.getConfig().getDrawingMode();
   }

   public void cancelCurrentObject()
   {
      DrawingObject toCancel = getCurrentDrawingObject();
      if (null != toCancel)
      {
         // A complete current object is kept; after removal the previous object becomes current.
         if (!toCancel.isComplete())
         {
            mDrawingObjects.remove(toCancel);
            mUndoObjectStack.remove(toCancel);
            restorePreviousInstance(toCancel);
            notifyListeners(AnnotationEvent.CANCELLED);
         }
      }
   }

   private void restorePreviousInstance(DrawingObject o)
   {
      // Scans down from the top and restores only the first object of the same class it meets.
      if (o.isSingleInstance())
      {
         for (int i = mUndoObjectStack.size() - 1; i >= 0; i--)
         {
            DrawingObject object = mUndoObjectStack.get(i);
            if (object.getClass() == o.getClass())
            {
               object.restore();
               break;
            }
         }
      }
   }

}
