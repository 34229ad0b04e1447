/*
 * Base class for interpreters that compete for a TouchView's events. Each has a fixed base
 * priority and a changeable event priority; compareTo orders by event priority and breaks ties
 * with base priority, and TouchView uses that order to pick the highest. TouchView sets
 * mSendToListeners, and subclasses set mDownEvents.
 */
package com.evvalor.widget.touch;

import android.view.MotionEvent;

public abstract class TouchInterpreter implements Comparable< TouchInterpreter >
{
    protected TouchView mTouchView;
    private int mBasePriority;
    private int mEventPriority;
    protected boolean mSendToListeners = false;
    protected int mDownEvents = 0;
    
    public TouchInterpreter ( TouchView touchView, int basePriority )
    {
        mTouchView = touchView;
        mBasePriority = basePriority;
        mEventPriority = 1;
    }
    
    public int getBasePriority()
    {
        return mBasePriority;
    }
    
    public int getEventPriority()
    {
        return mEventPriority;
    }

    public void setEventPriority( int priority )
    {
        mEventPriority = priority;
    }
    
    public int getDownEvents()
    {
        return mDownEvents;
    }
    
    public void setSendToListeners( boolean shouldSendUpdates )
    {
        mSendToListeners = shouldSendUpdates;
    }
    
    /**
     * Example: event priorities 2 and 1 give 1, so the first sorts higher; with equal event
     * priorities, base 3 against 5 gives -2. Two interpreters with equal event and base priorities
     * compare as 0, so a TreeSet keeps only one of them.
     */
    @Override
    public int compareTo( TouchInterpreter another )
    {
        int myPriority = this.getEventPriority();
        int theirPriority = another.getEventPriority();
        int result = myPriority - theirPriority;
        if( result == 0 )
        {
            myPriority = this.getBasePriority();
            theirPriority = another.getBasePriority();
            result = myPriority - theirPriority;
        }
        return result;
    }
    
    public abstract void evaluateTouchEvent( MotionEvent event );
    public abstract void losingTouch( int downEvents );
    public abstract void reset();
}
