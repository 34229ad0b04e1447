/*
 * Feeds touches to a ZoomGestureDetector and turns its callbacks into ZoomEvents for registered
 * listeners. Scale and offset factors are stored only while TouchView grants listener output, and
 * are clamped before each dispatch. A scale change or a multi-touch raises event priority to 2 so
 * TouchView prefers this interpreter, and a multi-touch also sets mDownEvents to 2, which
 * TouchView passes to the interpreter it displaces. The interaction mode sets the detector's mode
 * and a starting priority, which reset then adjusts from the current scale.
 */
package com.evvalor.android.drawlib.touch;

import android.content.Context;
import android.view.MotionEvent;

import com.evvalor.android.drawlib.zoom.ZoomEvent;
import com.evvalor.android.drawlib.zoom.ZoomGestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ZoomTouchInterpreter extends TouchInterpreter
{
   public enum ZoomInteractionMode { MODE_PANNING, MODE_NONE }
   
   private List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
   
   private float mScale = 1.0f;
   private float mFactorX = 0.0f;
   private float mFactorY = 0.0f;
   /**
    * Passed unchanged with every ZoomEvent so listeners can tell which track the zoom belongs to.
    */
   private int mTrackId = 0;
   
   private final ZoomGestureDetector mZoomDetector;
   private ZoomInteractionMode mInteractionMode = ZoomInteractionMode.MODE_NONE;
   
   public interface ZoomListener
   {
      public boolean handleScaleEvent(ZoomEvent event, int trackId);
   };
   
   List<ZoomListener> getZoomListeners()
   {
      return mZoomListeners;
   }
   
   public void addZoomListener(ZoomListener listener)
   {
      mZoomListeners.add(listener);
   }
   
   public void removeListener(ZoomListener listener)
   {
      if (mZoomListeners.contains(listener))
      {
         mZoomListeners.remove(listener);
      }
   }
   
   public void setTrackId(int trackId)
   {
      mTrackId = trackId;
   }
   
   public void setZoomState(ZoomEvent state)
   {
      mFactorX = state.x;
      mFactorY = state.y;
      mScale = state.scale;
      
      // The detector gets the same state so later gestures continue from it rather than from an
      // older one.
      mZoomDetector.setZoomState(state);
      
      sendScaleEvent();
   }
   
   public ZoomEvent getZoomState()
   {
      // Built from the stored fields, not read from the detector.
      return new ZoomEvent(mFactorX, mFactorY, mScale);
   }

   public ZoomGestureDetector getZoomDetector()
   {
      return mZoomDetector;
   }
   
   public void setInteractionMode(ZoomInteractionMode mode)
   {
      mInteractionMode = mode;
      if (mode == ZoomInteractionMode.MODE_NONE)
      {
         mZoomDetector.setZoomMode(0);
         // Priority 0 ranks below interpreters at their resting priority of 1; panning mode uses 2
         // to rank above them.
         setEventPriority(0);
      }
      else
      {
         mZoomDetector.setZoomMode(1);
         setEventPriority(2);
      }
   }
   
   public ZoomInteractionMode getInteractionMode()
   {
      return mInteractionMode;
   }

   private ZoomGestureDetector.OnZoomGestureListener mListener = new ZoomGestureDetector.OnZoomGestureListener()
   {
      @Override
      public boolean handleScaleEvent(float scale, float factorX, float factorY)
      {
         // Changes of 0.01 or less do not raise priority, so near-still fingers do not take the
         // touch.
         if (Math.abs(scale - mScale) > 0.01)
         {
            setEventPriority(2);
         }
         
         // Without the grant the values are discarded, so a losing interpreter never moves the
         // view.
         if (mSendToListeners)
         {
            mScale = scale;
            mFactorX = factorX;
            mFactorY = factorY;
            sendScaleEvent();
         }
         return true;
      }

      @Override
      public void cancelPreviousTap()
      {
         //Somehow we got a multi-touch so we should cancel all objects.
         setEventPriority(2);
         // TouchView passes this count to the displaced interpreter; a DrawingTouchInterpreter
         // then cancels both its current and previous objects.
         mDownEvents = 2;
      }
      
   };
   
   public ZoomTouchInterpreter(Context context, TouchView touchView, int basePriority)
   {
      super(touchView, basePriority);
      mZoomDetector = new ZoomGestureDetector(context, touchView, mListener);
   }

   @Override
   public void evaluateTouchEvent(MotionEvent event)
   {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
         // Each gesture starts counting from one down event; cancelPreviousTap may raise it to 2.
         mDownEvents = 1;
      }
      mZoomDetector.onTouchEvent(event);
   }
   
   public void sendScaleEvent()
   {
      // Clamping runs before every dispatch, so listeners and getZoomState never see a factor
      // outside [-3, 3].
      limitOffsetFactors();
      
      for (ZoomListener z : mZoomListeners)
      {
         z.handleScaleEvent(new ZoomEvent(mFactorX, mFactorY, mScale), mTrackId);
      }
   }

   public void limitOffsetFactors()
   {
      // Clamp each offset factor to the range [-3, 3], keeping its sign.
      mFactorX = Math.signum(mFactorX) * Math.min(3.0f, Math.abs(mFactorX));
      mFactorY = Math.signum(mFactorY) * Math.min(3.0f, Math.abs(mFactorY));
   }

   @Override
   public void reset()
   {
      // At scale 1 listeners are re-sent the unzoomed state on each reset.
      if (mScale == 1.0f)
      {
         sendScaleEvent();
      }
      
      // Not zoomed, or mode none, rests at 1; zoomed in panning mode rests at 2 so panning keeps
      // winning.
      if (mInteractionMode == ZoomInteractionMode.MODE_NONE || mScale == 1.0f)
      {
         setEventPriority(1);
      }
      else if (mInteractionMode == ZoomInteractionMode.MODE_PANNING)
      {
         setEventPriority(2);
      }
      
   }

   @Override
   public void losingTouch(int downEvents)
   {
      //We don't have logic to handle any cancelled interpreters, so busy nothings are ok. 
   }
}
