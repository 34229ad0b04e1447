/*
 * Turns touch events from its TouchView into normalized coordinates (0 to 1 across the view,
 * mapped through an optional zoom rectangle) and passes them to every registered DrawingListener.
 * Each forwarded event is first mirrored to an optional sister interpreter, which converts the
 * point into its own view's coordinates before normalizing. mDrawing is set while a gesture is
 * being forwarded, and a sister that is drawing makes this interpreter ignore its own touches.
 * When TouchView hands the touch to another interpreter, losingTouch sends cancel codes to both
 * listener sets.
 */
package com.evvalor.android.drawlib.touch;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.evvalor.android.drawlib.model.DrawingObjectSource;
import com.evvalor.utilities.XLog;

import java.util.ArrayList;
import java.util.List;

public class DrawingTouchInterpreter extends TouchInterpreter
{   
   public interface DrawingListener 
   {
      /**
       * Codes passed to onGestureConsumedEvent, sent from losingTouch and on ACTION_CANCEL; a
       * loser that saw two down events gets both codes.
       */
      public static final int ACTION_CANCEL_CURRENT = 100;
      public static final int ACTION_CANCEL_PREVIOUS = 101;
      
      /**
       * The last argument is true only for events mirrored through a sister
       * (handleSisterScaleEVent passes true, handleScaleEvent passes false).
       */
      public boolean handleEvent(int action, double tappedX, double tappedY, int eventType, boolean mSendToListeners);
      public void onGestureConsumedEvent(int action);
   }
   
   /**
    * A second interpreter whose view can sit elsewhere on screen; it gets mirrored events and
    * cancel codes, and while it is drawing this one drops its own touches.
    */
   private DrawingTouchInterpreter mSister;
   
   private List<DrawingListener> mDrawingListeners = 
         new ArrayList<DrawingListener>();
   private DrawingObjectSource mSource;
   /**
    * Set by ACTION_CANCEL and cleared only by the next ACTION_DOWN; while set, move, up and
    * pointer events are dropped.
    */
   private boolean mObjectIsCancelled;
   /**
    * True from the first forwarded event until up, cancel or losingTouch; the sister reads it
    * through isDrawing to stay out of the way.
    */
   private boolean mDrawing = false;
   
   public boolean isDrawing()
   {
      return mDrawing;
   }
   
   /**
    * Returns the live list, so changes made by callers in the package affect dispatch.
    */
   List<DrawingListener> getDrawingListeners()
   {
      return mDrawingListeners;
   }
   
   public void addDrawingListener(DrawingListener lis)
   {
      mDrawingListeners.add(lis);
   }
   
   public void setSister(DrawingTouchInterpreter sis)
   {
      mSister = sis;
   }
   
   public TouchView getTouchView()
   {
      return mTouchView;
   }
   
   public void setDataSource(DrawingObjectSource dos)
   {
      mSource = dos;
   }

   public DrawingTouchInterpreter(TouchView tv, int basePriority)
   {
      super(tv, basePriority);
   }

   /**
    * downEvents is the winning interpreter's count: 1 cancels the current object, 2 also cancels
    * the previous one, and any other value sends nothing.
    */
   @Override
   public void losingTouch(int downEvents)
   {
      mDrawing = false;
      switch (downEvents)
      {
         case 1:
            sendGestureConsumedEvent(DrawingListener.ACTION_CANCEL_CURRENT);
            
            if (mSister != null)
            {
               mSister.sendGestureConsumedEvent(DrawingListener.ACTION_CANCEL_CURRENT);
            }
            
            break;
         case 2:
            sendGestureConsumedEvent(DrawingListener.ACTION_CANCEL_CURRENT);
            sendGestureConsumedEvent(DrawingListener.ACTION_CANCEL_PREVIOUS);
            
            if (mSister != null)
            {
               mSister.sendGestureConsumedEvent(DrawingListener.ACTION_CANCEL_CURRENT);
               mSister.sendGestureConsumedEvent(DrawingListener.ACTION_CANCEL_PREVIOUS);
            }
            break;
         default:
            break;
      }
   }

   private void sendGestureConsumedEvent(int code)
   {
      for (DrawingListener dl : mDrawingListeners)
      {
         dl.onGestureConsumedEvent(code);
      }
   }
   
   /**
    * Pixel rectangle of the view area currently shown; null means no zoom, so coordinates are only
    * divided by the view size.
    */
   private Rect mZoomRect;

   public void setZoomRect(Rect rect)
   {
      mZoomRect = rect;
   }
   
   /**
    * Example: width 1000, zoom rect left 200 and width 500, x 500 gives norm 0.5, then (200 + 250)
    * / 1000 = 0.45; with no zoom rect the result is 0.5.
    */
   private double normalizeX(double x) 
   {
      double norm = x / mTouchView.getWidth();
      if (mZoomRect == null)
         return norm;
      
      return (mZoomRect.left + mZoomRect.width() * norm) / mTouchView.getWidth();
   }

   /**
    * Same mapping as normalizeX on the vertical axis, using the zoom rect's top and height.
    */
   private double normalizedY(double y) 
   {
      double norm = y / mTouchView.getHeight();
      if (mZoomRect == null)
         return norm;
      return (mZoomRect.top + mZoomRect.height() * norm) / mTouchView.getHeight();
   }

   /**
    * Runs on the sister: the point arrives in the other view's pixels, is shifted into this view's
    * pixels, then normalized with this view's size and zoom rect.
    */
   private void handleSisterScaleEVent(int trackId, double x, double y, int eventType)
   {
      PointF p = offsetPointFromSister(x,y);
      handleEvent(trackId, normalizeX(p.x), normalizedY(p.y), eventType, true);
   }
   
   /**
    * Nothing is forwarded until TouchView has granted this interpreter its listeners; the sister
    * receives each point before this interpreter's own listeners.
    */
   public void handleScaleEvent(int trackId, double x, double y, int eventType)
   {
      if (!mSendToListeners)
         return;
      
      mDrawing = true;
      
      if (mSister != null)
      {
         //The sister keeps track of a different view so we need to use different offsets.
         mSister.handleSisterScaleEVent(trackId, x, y, eventType);
      }
      
      handleEvent(trackId, normalizeX(x), normalizedY(y), eventType, false);
   }
   
   /**
    * <p>The string returned by this method is used in logging output.
    * The string changes depending on the {@link MotionEvent#getActionMasked()} at the time 
    * the method is called.</p>
    *
    * <p>The values returned follow this model:</p>
    * <ul>
    *    <li>{@link MotionEvent#ACTION_DOWN} returns {@code MotionEvent.ACTION_DOWN}</li>
    *    <li>{@link MotionEvent#ACTION_MOVE} returns {@code MotionEvent.ACTION_MOVE}</li>
    *    <li>{@link MotionEvent#ACTION_UP} returns {@code MotionEvent.ACTION_UP}</li>
    *    <li>{@link MotionEvent#ACTION_POINTER_DOWN} returns {@code MotionEvent.ACTION_POINTER_DOWN}</li>
    *    <li>{@link MotionEvent#ACTION_POINTER_UP} returns {@code MotionEvent.ACTION_POINTER_UP}</li>
    * </ul>
    *
    * <p>The method value {@code String eventName} is used by {@link #logEvent(MotionEvent event)}
    * to format log output.</p>
    */
   private String getEventName(MotionEvent event) 
   {
      String eventName = null;

      switch (event.getActionMasked())
      {
         case MotionEvent.ACTION_DOWN:
            eventName = "MotionEvent.ACTION_DOWN";
            break;
         case MotionEvent.ACTION_MOVE:
            eventName = "MotionEvent.ACTION_MOVE";
            break;
         case MotionEvent.ACTION_UP:
            eventName = "MotionEvent.ACTION_UP";
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
            eventName = "MotionEvent.ACTION_POINTER_DOWN";
            break;
         case MotionEvent.ACTION_POINTER_UP:
            eventName = "MotionEvent.ACTION_POINTER_UP";
            break;
         default:
            break;
      }
      return eventName;
   }

   /**
    * Formats log output using the value returned by {@link #getEventName(MotionEvent event)}
    * and the pointers of the event.
    */
   private void logEvent(MotionEvent event)
   {
      XLog.x("X", "Event: %s [%d pointers]", getEventName(event), event.getPointerCount());

      for (int i = 0; i < event.getPointerCount(); i++)
         XLog.x("X", " + Pointer Index: %d id: %d", i, event.getPointerId(i));
   }

   /**
    * Returns the pointer id, not the index; the id stays the same for one finger across events, so
    * listeners can follow each stroke by it.
    */
   private int getLocalPointerIndex(MotionEvent event, int index)
   {
      return event.getPointerId(index);
   }

   @Override
   public void evaluateTouchEvent(MotionEvent event)
   {
      
      // While the sister is mid-gesture every event here is dropped, including ACTION_DOWN, so
      // only one of the two draws at a time.
      if (mSister != null && mSister.isDrawing())
         return;
      
      int action = event.getActionMasked();
      switch (action)
      {
         //Just craft a new object
         case (MotionEvent.ACTION_DOWN):
            // A new gesture starts uncancelled even if the last one ended with ACTION_CANCEL.
            mObjectIsCancelled = false;
            for (int i = 0; i < event.getPointerCount(); i++)
            {
               handleScaleEvent(getLocalPointerIndex(event, i), event.getX(i), event.getY(i), action);
            }
            break;

         case (MotionEvent.ACTION_UP):
         {
            if (!mObjectIsCancelled)
            {
               for (int i = 0; i < event.getPointerCount(); i++)
               {
                  handleScaleEvent(getLocalPointerIndex(event, i), event.getX(i), event.getY(i), action);
               }
            }
            
            // Cleared even when the object was cancelled, so the sister is never left blocked
            // after an up.
            mDrawing = false;
            break;
         }

         // Historical points are sent before the current one for each pointer
         case (MotionEvent.ACTION_MOVE):
         {
            if (!mObjectIsCancelled)
            {
               for (int i = 0; i < event.getPointerCount(); i++)
               {
                  for (int h = 0; h < event.getHistorySize(); h++)
                  {
                     float x = event.getHistoricalX(i, h);
                     float y = event.getHistoricalY(i, h);
                     
                     // Historical samples reuse the current pointer id, so each stroke receives
                     // its points in time order.
                     handleScaleEvent(getLocalPointerIndex(event, i), 
                           x, y, action);
                  }
                  
                  handleScaleEvent(getLocalPointerIndex(event, i), 
                        event.getX(i), event.getY(i), action);
               }
            }
            
            break;
         }

         case (MotionEvent.ACTION_CANCEL):
         {
            XLog.x(this, "cwb - Cancelling Current Object!");
            // Only this interpreter's listeners are told; the sister is not.
            this.sendGestureConsumedEvent(DrawingListener.ACTION_CANCEL_CURRENT);
            mObjectIsCancelled = true;
            // No up event follows a cancel, so the sister can take touches again.
            mDrawing = false;
           
            break;
         }
              
         case (MotionEvent.ACTION_POINTER_DOWN):
            if (!mObjectIsCancelled)
            {
               // The action index names the finger that went down, so only that pointer is
               // forwarded, not the ones already down.
               int index = event.getActionIndex();
               int id = getLocalPointerIndex(event, index);
               handleScaleEvent(id, event.getX(index), event.getY(index), action);
            }
            
            break;
         case (MotionEvent.ACTION_POINTER_UP):
            if (!mObjectIsCancelled)
            {
               // The same applies on lift: only the pointer that went up is forwarded.
               int index = event.getActionIndex();
               int id = getLocalPointerIndex(event, index);
               handleScaleEvent(id, event.getX(index), event.getY(index), action);
            }
            break;
         default:
            break;
      }
   }
   
   /**
    * Used on the sister side, where mSister must point back to the interpreter that sent the
    * point. Example: source view at screen y 100, this view at screen y 600, touch y 50 gives 50 +
    * 100 - 600 = -450.
    */
   private PointF offsetPointFromSister(double x, double y)
   {
      int[] loc1 = new int[2];
      mTouchView.getLocationOnScreen(loc1);
      
      int[] loc2 = new int[2];
      mSister.getTouchView().getLocationOnScreen(loc2);
      
      PointF p = new PointF();
      p.x = (float)(x + loc2[0] - loc1[0]);
      p.y = (float)(y + loc2[1] - loc1[1]);
      return p;
   }

   
   
   /**
    * Dispatches to every listener in the order they were added.
    */
   private void handleEvent(final int action, double x, double y, int type, boolean sister)
   {
      for (DrawingListener l : mDrawingListeners)
      {
         l.handleEvent(action, x, y, type, sister);
      }
   }
   
   /**
    * Called by TouchView on each down and for non-locked interpreters, it returns this interpreter
    * and its sister to event priority 1.
    */
   @Override
   public void reset()
   {
      internalReset();
      if (mSister != null)
      {
         mSister.internalReset();
      }
   }


   private void internalReset()
   {
      setEventPriority(1);
   }
}
