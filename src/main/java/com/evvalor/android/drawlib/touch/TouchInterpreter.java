/*
 * Base for the interpreters TouchView ranks against each other. Ranking uses the changeable event
 * priority first and the fixed base priority second; mSendToListeners is the grant TouchView gives
 * the current winner, and mDownEvents is what a winner reports to the interpreter it displaces.
 */
package com.evvalor.android.drawlib.touch;

import android.view.MotionEvent;

public abstract class TouchInterpreter implements Comparable<TouchInterpreter>
{
   private int mBasePriority;
   private int mEventPriority;
   
   protected TouchView mTouchView;
   protected boolean mSendToListeners = false;
   protected int mDownEvents = 0;

   public TouchInterpreter(TouchView touchView, int basePriority)
   {
      mTouchView = touchView;
      mBasePriority = basePriority;
      mEventPriority = 1;
   }


   public abstract void reset();
   public abstract void evaluateTouchEvent(MotionEvent event);
   public abstract void losingTouch(int downEvents);

   public int getBasePriority()
   {
      return mBasePriority;
   }
   
   public int getEventPriority()
   {
      return mEventPriority;
   }
   
   public void setEventPriority(int priority)
   {
      mEventPriority = priority;
   }
   
   public int getDownEvents()
   {
      return mDownEvents;
   }
   
   public void setSendToListeners(boolean sendEvents)
   {
      mSendToListeners = sendEvents;
   }
   
   @Override
   public int compareTo(TouchInterpreter another) {
      
      // Example: event priorities 2 and 1 give a positive result, so the first sorts later and
      // TouchView picks it as highest; equal event priorities fall back to base priority.
      int result = getEventPriority() - another.getEventPriority();
      if (result == 0)
      {
         result = getBasePriority() - another.getBasePriority();
      }
      
      return result;
      
   }
}
