/*
 * Routes touch events to a set of interpreters ranked by priority. Each down resets all of them.
 * For the first 250 ms of a gesture, every interpreter sees each event and the current highest is
 * allowed to send; if the highest has changed, the one it displaced is told it is losing touch.
 * After 250 ms the highest is locked in and alone receives the rest of the gesture. Events
 * forwarded from a layout are first offset into this view's coordinates.
 */
package com.evvalor.widget.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvalor.widget.TouchEventForwardingRelativeLayout;

import java.util.Iterator;
import java.util.TreeSet;

public class TouchView extends View implements TouchEventForwardingRelativeLayout.OnTouchForwardedListener
{
    public static final int INTERPRET_SINGLE = 0;
    public static final int INTERPRET_ALL = 1;
    
    /**
     * Ordered lowest first by compareTo, so last() is the highest priority.
     */
    private TreeSet<TouchInterpreter> mInterpreters;
    /**
     * The highest interpreter from the previous unlocked event; comparing it with the new highest
     * detects a handover.
     */
    private TouchInterpreter mPreviousInterpreter;
    /**
     * Once set, this interpreter receives every event until the next ACTION_DOWN clears it.
     */
    private TouchInterpreter mLockedInterpreter;
    /**
     * Wall-clock time of the last ACTION_DOWN; the 250 ms window is measured from it.
     */
    private long mActionDownTime;
    private boolean mPassedEvent = false;

    public TouchView( Context context )
    {
        this( context, null );
    }
    
    public TouchView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        mInterpreters = new TreeSet<TouchInterpreter>();
    }
    
    public void addInterpretor( TouchInterpreter interpretor )
    {
        mInterpreters.add( interpretor );
    }
    
    public void removeInterpretor( TouchInterpreter interpretor )
    {
        // Searched by identity, since compareTo can miss an interpreter whose priority
        // changed since the set was last rebuilt.
        Iterator<TouchInterpreter> iterator = mInterpreters.iterator();
        while( iterator.hasNext() )
        {
            if( iterator.next() == interpretor )
            {
                iterator.remove();
            }
        }
    }
    
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        boolean handled = false;
        if( isEnabled() )
        {
            // A disabled view reports the event as unhandled; forwarded events go straight to
            // handleTouchEvent and skip this check.
            handled = handleTouchEvent( event );
        }
        return handled;
    }

    private boolean handleTouchEvent( MotionEvent event )
    {
        if( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            mActionDownTime = System.currentTimeMillis();
            mLockedInterpreter = null;
            for ( TouchInterpreter interpreter : mInterpreters )
            {
                interpreter.reset();
            }            
        }
        
        if( mLockedInterpreter != null )
        {
            mLockedInterpreter.evaluateTouchEvent( event );
        }
        else
        {
            // With no interpreter added the event is consumed without further handling.
            TouchInterpreter interpreter = getHighestPriorityInterpretor();
            if( interpreter == null )
            {
                return true;
            }
            interpreter.setSendToListeners( true );
            // Example: an event 300 ms after the down locks in the highest interpreter, while one
            // at 120 ms still goes to all of them.
            long timeLimit = 250; // ms
            long eventDifferenceTime = System.currentTimeMillis() - mActionDownTime;
            if( eventDifferenceTime >= timeLimit )
            {
                lockIntoInterpreter( interpreter );
                mLockedInterpreter.evaluateTouchEvent( event );
            }
            else
            {
                for ( TouchInterpreter interpretor : mInterpreters )
                {
                    interpretor.evaluateTouchEvent( event );
                }
                
                // Priorities can change while interpreters evaluate the event, for example when
                // zoom raises itself to 2 on a scale change, so the highest is looked up again.
                interpreter = getHighestPriorityInterpretor();
                interpreter.setSendToListeners( true );
                
                if( mPreviousInterpreter != null && mPreviousInterpreter != interpreter )
                {
                    // The outgoing interpreter receives the newcomer's down-event count so it can
                    // cancel that many strokes, and then it stops sending.
                    mPreviousInterpreter.losingTouch( interpreter.getDownEvents() );
                    mPreviousInterpreter.setSendToListeners( false );
                }
                mPreviousInterpreter = interpreter;
            }
        }
        
        return true;
    }
    
    /**
     * Resets every other interpreter; their send flags are left as they were.
     */
    private void lockIntoInterpreter( TouchInterpreter interpreter )
    {
        mLockedInterpreter = interpreter;
        mLockedInterpreter.setSendToListeners( true );
        for ( TouchInterpreter interpretor : mInterpreters )
        {
            if( interpretor != mLockedInterpreter )
            {
                interpretor.reset();
            }
        }
    }
    
    /**
     * Re-inserting into a fresh TreeSet sorts by the current priorities; a TreeSet does not
     * re-sort itself when its elements change.
     */
    private void updateInterpreterOrder()
    {
        TreeSet< TouchInterpreter > updatedSet = new TreeSet< TouchInterpreter >();
        for ( TouchInterpreter interpreter : mInterpreters )
        {
            updatedSet.add( interpreter );
        }
        mInterpreters = updatedSet;
    }
    
    private TouchInterpreter getHighestPriorityInterpretor()
    {
        updateInterpreterOrder();
        TouchInterpreter highest = null;
        if( mInterpreters.size() > 0  )
        {
            highest = mInterpreters.last();
        }
        return highest;
    }

    @Override
    public boolean onTouchForwarded( TouchEventForwardingRelativeLayout source, MotionEvent event )
    {
        // The event is moved into this view's coordinates first, so interpreters see positions
        // relative to this view.
        source.offsetMotionEventForDestination( event, this );
        handleTouchEvent( event );
        return true;
    }
}
