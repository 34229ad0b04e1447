/*
 * Routes each touch to TouchInterpreters, either from onTouchEvent or forwarded by a
 * TouchEventForwardingRelativeLayout. Every ACTION_DOWN resets all interpreters and unlocks. For
 * 250 ms after the down, each event goes to every interpreter and the highest ranked one gets
 * listener output; when the leader changes, the old one is told through losingTouch and loses its
 * grant. After 250 ms the current leader is locked in and alone gets the rest of the gesture.
 */
package com.evvalor.android.drawlib.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvalor.android.drawlib.view.TouchEventForwardingRelativeLayout;

import java.util.TreeSet;

public class TouchView extends View implements TouchEventForwardingRelativeLayout.OnTouchForwardedListener
{
   /**
    * Ordered by compareTo at insertion; priorities change later, so the set is rebuilt before it
    * is read.
    */
   private TreeSet<TouchInterpreter> mInterpreters = new TreeSet<TouchInterpreter>();
   private boolean mPassedEvent = false;
   /**
    * Last interpreter that won during the competition window; it is kept across gestures and not
    * cleared on down.
    */
   private TouchInterpreter mPreviousInterpreter;
   /**
    * Cleared on every ACTION_DOWN, so each gesture competes again.
    */
   private TouchInterpreter mLockedInterpreter;
   private long mActionDownTime;
   
   public static final int INTERPRET_SINGLE = 0;
   public static final int INTERPRET_ALL = 1;
   
   public TouchView(Context context)
   {
      this(context, null);
   }
   
   public TouchView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
   
   public void clearInterpretors()
   {
      mInterpreters.clear();
   }
   
   public void addInterpretor(TouchInterpreter interpretor)
   {
      mInterpreters.add(interpretor);
   }
   
   public void removeInterpretor(TouchInterpreter interpretor)
   {
      // Rebuilding first makes the lookup use current priorities, since the tree was sorted by
      // older ones.
      updateInterpreterOrder();
      if (mInterpreters.contains(interpretor))
      {
         mInterpreters.remove(interpretor);
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      if (!isEnabled())
         return false;

      return handleTouchEvent(event);
   }

   private boolean handleTouchEvent(MotionEvent event)
   {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
         mActionDownTime = System.currentTimeMillis();
         mLockedInterpreter = null;
         for (TouchInterpreter ti : mInterpreters)
         {
            ti.reset();
         }
      }
      
      if (mLockedInterpreter != null)
      {
         mLockedInterpreter.evaluateTouchEvent(event);
      }
      else
      {
         // With no interpreter registered the event is consumed without further handling.
         TouchInterpreter intr = getHighestPriorityInterpretor();
         if (intr == null)
            return true;
         intr.setSendToListeners(true);
         // Within 250 ms of the down event all interpreters compete; afterwards the leader is locked in
         if (System.currentTimeMillis() - mActionDownTime < 250)
         {
            for (TouchInterpreter ti : mInterpreters)
            {
               ti.evaluateTouchEvent(event);
            }
            
            // Evaluating the event may have changed priorities, so the winner is picked again
            // after all interpreters saw it.
            intr = getHighestPriorityInterpretor();
            intr.setSendToListeners(true);
            
            if (mPreviousInterpreter != null && mPreviousInterpreter != intr)
            {
               // The loser gets the winner's down count, which tells it how many objects to
               // cancel.
               mPreviousInterpreter.losingTouch(intr.getDownEvents());
               mPreviousInterpreter.setSendToListeners(false);
            }

            mPreviousInterpreter = intr;
         }
         else
         {
            lockIntoInterpreter(intr);
            mLockedInterpreter.evaluateTouchEvent(event);
         }
      }

      return true;
   }

   private void lockIntoInterpreter(TouchInterpreter interpreter)
   {
      mLockedInterpreter = interpreter;
      mLockedInterpreter.setSendToListeners(true);
      for (TouchInterpreter ti : mInterpreters)
      {
         // The locked interpreter keeps its state; all others go back to their resting priority.
         if (ti != mLockedInterpreter)
            ti.reset();
      }
   }
   
   private void updateInterpreterOrder()
   {
      TreeSet<TouchInterpreter> resorted = new TreeSet<TouchInterpreter>();
      for (TouchInterpreter i : mInterpreters)
      {
         resorted.add(i);
      }
      mInterpreters = resorted;
   }
   
   private TouchInterpreter getHighestPriorityInterpretor()
   {
      updateInterpreterOrder();
      // last() holds the greatest entry, the highest event priority with ties broken by base
      // priority.
      return (mInterpreters.size() > 0) ? mInterpreters.last() : null;
   }

   @Override
   public boolean onTouchForwarded(TouchEventForwardingRelativeLayout forwardingParent, MotionEvent forwardedEvent)
   {
      // Shifts the event into this view's coordinates before handling.
      forwardingParent.offsetMotionEventForDestination(forwardedEvent, this);
      handleTouchEvent(forwardedEvent);
      return true;
   }
}
