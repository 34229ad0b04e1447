/*
 * Feeds touch events to a zoom gesture detector and publishes the resulting scale and offset
 * factors to zoom listeners. Detector callbacks raise this interpreter's event priority to 2 when
 * the scale changes by more than 0.01 or a previous tap is cancelled, which lets it win over
 * lower-priority interpreters in TouchView. State is stored and sent only after TouchView enables
 * sending, and the offset factors are clamped to [-3, 3] before each send. The interaction mode
 * sets the resting priority that reset returns to at the start of each gesture.
 */
package com.evvalor.widget.touch;

import android.content.Context;
import android.view.MotionEvent;

import com.evvalor.widget.zoom.ZoomEvent;
import com.evvalor.widget.zoom.ZoomGestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ZoomTouchInterpreter extends TouchInterpreter
{
    // ------------------------------------------------------------------
    // Nested classes...
    // ------------------------------------------------------------------
    public interface ZoomListener
    {
        public boolean handleScaleEvent( ZoomEvent state, int trackId );
    }
    
    public enum ZoomInteractionMode
    {
        MODE_PANNING,
        MODE_NONE
    }

    // ------------------------------------------------------------------
    // Data members...
    // ------------------------------------------------------------------
    private ZoomGestureDetector mZoomDetector;
    private List<ZoomListener> mZoomListeners;
    /**
     * The current scale, with 1 meaning not zoomed; reset compares it against exactly 1f.
     */
    private float mScale;
    /**
     * Offset factors sent along with the scale; limitOffsetFactors keeps them within [-3, 3].
     */
    private float mFactorX;
    private float mFactorY;
 
    /**
     * Passed unchanged to every listener with each event.
     */
    private int mTrackId;
    /**
     * Current zoom interaction mode; it decides this interpreter's event
     * priority and the detector's zoom mode.
     */
    private ZoomInteractionMode mInteractionMode;
    

    // ------------------------------------------------------------------
    // Construction...
    // ------------------------------------------------------------------
    public ZoomTouchInterpreter( Context context, TouchView touchView, int basePriority )
    {
        super( touchView, basePriority );
        mZoomDetector =  null;
        mZoomListeners = new ArrayList<ZoomListener>();
        mScale = 1f;
        mFactorX = mFactorY = 0f;
        mTrackId = 0;
        mInteractionMode = ZoomInteractionMode.MODE_NONE;
 
        // mListener is a field initializer, so it has already run by the time the constructor body
        // passes it here.
        mZoomDetector = new ZoomGestureDetector( context, touchView, mListener );
    }
    
    // ------------------------------------------------------------------
    // (package) Package accessors...
    // ------------------------------------------------------------------
    List<ZoomListener> getZoomListeners()
    {
        return mZoomListeners;
    }
    
    // ------------------------------------------------------------------
    // Public methods...
    // ------------------------------------------------------------------
    public void addZoomListener( ZoomListener listener )
    {
        mZoomListeners.add( listener );
    }
    
    public void removeListener( ZoomListener listener )
    {
        if( mZoomListeners.contains( listener ) )
        {
            mZoomListeners.remove( listener );
        }
    }

    public void setTrackId( int trackId )
    {
        mTrackId = trackId;
    }
    
    /**
     * Applies the state to the fields and the detector, then sends it whatever mSendToListeners
     * is. Clamping happens during the send, so getZoomState afterwards returns factors capped at
     * ±3.
     */
    public void setZoomState( ZoomEvent state )
    {
        mFactorX = state.x;
        mFactorY = state.y;
        mScale = state.scale;
        mZoomDetector.setZoomState( state );
        sendScaleEvent();
    }
    
    public ZoomEvent getZoomState()
    {
        return new ZoomEvent( mFactorX, mFactorY, mScale );
    }
    
    /**
     * MODE_NONE drops the priority to 0, below the 1 that reset gives drawing interpreters;
     * panning raises it to 2.
     */
    public void setInteractionMode( ZoomInteractionMode mode )
    {
        mInteractionMode = mode;
        
        if( mInteractionMode == ZoomInteractionMode.MODE_NONE )
        {
            mZoomDetector.setZoomMode( 0 );
            setEventPriority( 0 );
        }
        else
        {
            mZoomDetector.setZoomMode( 1 );
            setEventPriority( 2 );
        }
    }
    
    public ZoomInteractionMode getInteractionMode()
    {
        return mInteractionMode;
    }

    @Override
    public void evaluateTouchEvent( MotionEvent event )
    {
        // Only the primary down resets mDownEvents to 1; cancelPreviousTap may later raise it to
        // 2, and TouchView passes that count to the interpreter losing touch.
        if( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            mDownEvents = 1;
        }
        mZoomDetector.onTouchEvent( event );
    }

    @Override
    public void losingTouch( int downEvents )
    {
    }

    private ZoomGestureDetector.OnZoomGestureListener mListener = new ZoomGestureDetector.OnZoomGestureListener()
    {
        @Override
        public boolean handleScaleEvent( float scale, float factorX, float factorY )
        {
            // Example: from a scale of 1.0, a new scale of 1.02 raises the priority, but 1.005
            // does not. Either way, the values are stored and sent only when sending is enabled.
            if( Math.abs( scale - mScale ) > 0.01 )
            {
                setEventPriority( 2 );
            }
            
            if( mSendToListeners )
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
            // Raising the priority and reporting two down events makes the displaced interpreter
            // cancel both its current and its previous stroke.
            setEventPriority( 2 );
            mDownEvents = 2;
        }
    };
    
    public void sendScaleEvent()
    {
        // Clamping rewrites the stored fields, so the clamped values persist.
        limitOffsetFactors();
        for ( ZoomListener zoomListener : mZoomListeners )
        {
            // Note: The scale/factor is sent to each and every listener.
            zoomListener.handleScaleEvent( new ZoomEvent( mFactorX, mFactorY, mScale ), mTrackId );
        }
    }
    
    /**
     * Example: -4.5 becomes -1 * min(3, 4.5) = -3, 2 stays 2, and 0 stays 0 because signum(0) is
     * 0.
     */
    public void limitOffsetFactors()
    {
        // Clamp the offset factors to the range [-3, 3]
        mFactorX = Math.signum( mFactorX ) * Math.min( 3, Math.abs( mFactorX ) );
        mFactorY = Math.signum( mFactorY ) * Math.min( 3, Math.abs( mFactorY ) );        
    }

    @Override
    public void reset()
    {
        // At scale 1 the current state is resent on every reset, which TouchView triggers on each
        // down and when another interpreter locks in.
        if( mScale == 1f )
        {
            sendScaleEvent();
        }
        
        // Sets the resting priority: 1 with no mode or when unzoomed, and 2 when panning while
        // zoomed.
        if( mInteractionMode == ZoomInteractionMode.MODE_NONE || mScale == 1f )
        {
            setEventPriority( 1 );
        }
        else if( mInteractionMode == ZoomInteractionMode.MODE_PANNING )
        {
            setEventPriority( 2 );
        }
    }
}
