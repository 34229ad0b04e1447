/*
 * Turns raw touch events into normalized drawing events for a set of listeners and mirrors them to
 * an optional sister interpreter on another view. Each pointer sample goes through
 * handleScaleEvent, which acts only once TouchView has enabled sending. The sister receives the
 * point shifted by the difference between the two views' screen positions, and each side
 * normalizes to its own view, adjusted by any zoom rectangle. While the sister is drawing, this
 * interpreter ignores its own events. A cancel drops the rest of the gesture until the next down,
 * and losingTouch tells listeners to cancel one or two strokes when another interpreter takes
 * over.
 */
package com.evvalor.widget.touch;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.evvalor.utilities.XLog;
import com.evvalor.widget.DrawingView;

import java.util.ArrayList;
import java.util.List;

public class DrawingTouchInterpreter extends TouchInterpreter
{   
    public static interface DrawingListener
    {
        /**
         * These action codes go through onGestureConsumedEvent, not handleEvent: cancel the stroke
         * in progress, or the one before it.
         */
        static final public int ACTION_CANCEL_CURRENT = 100;
        static final public int ACTION_CANCEL_PREVIOUS = 101;
        
        /**
         * index is the pointer id, x and y are normalized coordinates, and isSister is true when
         * the event was relayed from the other interpreter.
         */
        public boolean handleEvent( int index, double x, double y, int action, boolean isSister );

        void onGestureConsumedEvent( int action );
    }

    // ------------------------------------------------------------------
    // Data members...
    // ------------------------------------------------------------------
    private List<DrawingListener> mDrawingListeners;
    /**
     * Another view's interpreter that receives a copy of every event this one handles, and whose
     * drawing state blocks this one's input.
     */
    private DrawingTouchInterpreter mSister;
    private DrawingView.DrawingObjectSource mSource;
    /**
     * Optional rectangle in view pixels that normalized coordinates are mapped into; null skips
     * the zoom adjustment.
     */
    private Rect mZoomRect;
    /**
     * True from the first handled event until up, cancel or losing touch; the sister reads it to
     * decide whether to ignore its own touches.
     */
    private boolean mDrawing = false;
    /**
     * Set by ACTION_CANCEL and cleared by ACTION_DOWN; while it is set, pointer-down, move, up and
     * pointer-up events are skipped.
     */
    private boolean mObjectIsCancelled;

    // ------------------------------------------------------------------
    // Construction...
    // ------------------------------------------------------------------
    public DrawingTouchInterpreter( TouchView touchView, int basePriority )
    {
        super( touchView, basePriority );
        
        mDrawingListeners = new ArrayList<DrawingListener>();
    }

    public boolean isDrawing()
    {
        return mDrawing;
    }
    
    // ------------------------------------------------------------------
    // (package) Package accessors...
    // ------------------------------------------------------------------
    List<DrawingListener> getDrawingListeners()
    {
        return mDrawingListeners;
    }
    
    // ------------------------------------------------------------------
    // Public methods...
    // ------------------------------------------------------------------
    public void addDrawingListener( DrawingListener listener )
    {
        mDrawingListeners.add( listener );
    }
    
    public void setSister( DrawingTouchInterpreter interpreter )
    {
        mSister = interpreter;
    }
    
    public TouchView getTouchView()
    {
        return mTouchView;
    }
    
    public void setDataSource( DrawingView.DrawingObjectSource source )
    {
        mSource = source;
    }
    
    public void setZoomRect( Rect zoomRect )
    {
        mZoomRect = zoomRect;
    }
    
    /**
     * downEvents is the count reported by the interpreter taking over. A count of 1 cancels only
     * the current stroke, and 2 also cancels the previous one; ZoomTouchInterpreter reports 2
     * after cancelPreviousTap. Any other count sends nothing but still clears mDrawing. The
     * sister's listeners get the same cancels.
     */
    @Override
    public void losingTouch( int downEvents )
    {
        mDrawing = false;
        switch( downEvents )
        {
            case 1:
                sendGestureConsumedEvent( DrawingListener.ACTION_CANCEL_CURRENT );
                if( mSister != null )
                {
                    mSister.sendGestureConsumedEvent( DrawingListener.ACTION_CANCEL_CURRENT );
                }
                break;
            case 2:
                sendGestureConsumedEvent( DrawingListener.ACTION_CANCEL_CURRENT );
                sendGestureConsumedEvent( DrawingListener.ACTION_CANCEL_PREVIOUS );
                if( mSister != null )
                {
                    mSister.sendGestureConsumedEvent( DrawingListener.ACTION_CANCEL_CURRENT );
                    mSister.sendGestureConsumedEvent( DrawingListener.ACTION_CANCEL_PREVIOUS );
                }
                break;
        }
    }

    private void sendGestureConsumedEvent( int action )
    {
        for ( DrawingListener drawingListener : mDrawingListeners )
        {
            drawingListener.onGestureConsumedEvent( action );
        } 
    }
    
    /**
     * Divides by the view width to get a 0..1 fraction; with a zoom rectangle it then maps that
     * fraction into the rectangle and divides by the width again. Example: width 1000, rectangle
     * left 200 and width 500, x 600 gives 0.6, then (200 + 0.6 * 500) / 1000 = 0.5.
     */
    private double normalizeX( double x )
    {
        x = x / mTouchView.getWidth();
        if( mZoomRect != null )
        {
            x = ( mZoomRect.left + x * mZoomRect.width() ) / mTouchView.getWidth();
        }
        return x;
    }

    /**
     * Applies the same mapping as normalizeX to the vertical axis, using the height and the
     * rectangle's top.
     */
    private double normalizedY( double y )
    {
        y = y / mTouchView.getHeight();
        if( mZoomRect != null )
        {
            y = ( mZoomRect.top + y * mZoomRect.height() ) / mTouchView.getHeight();
        }
        return y;
    }

    /**
     * Runs on the sister. It shifts the point into this view's coordinates, then normalizes it
     * with this view's size and zoom and marks it as relayed. The receiving interpreter must have
     * its own mSister set, because offsetPointFromSister reads it.
     */
    private void handleSisterScaleEVent( int index, double x, double y, int action )
    {
        PointF offsetPoint = offsetPointFromSister( x, y );
        handleEvent( index, normalizeX( offsetPoint.x ), normalizedY( offsetPoint.y ), action, true );
    }

    /**
     * Does nothing until TouchView calls setSendToListeners(true). The sister gets its copy before
     * this interpreter's own listeners do. mDrawing is set so that the sister ignores its own
     * touches in the meantime.
     */
    public void handleScaleEvent( int index, double x, double y, int action )
    {
        if( mSendToListeners )
        {
            mDrawing = true;
            if( mSister != null )
            {
                mSister.handleSisterScaleEVent( index, x, y, action );
            }
            handleEvent( index, normalizeX( x ), normalizedY( y ), action, false );
        }
    }
    
    /**
     * Maps masked action codes to names for logging only; any other action gives null.
     */
    private String getEventName( MotionEvent event )
    {
        String name = null;
        switch( event.getActionMasked() )
        {
            case  0:
                name = "MotionEvent.ACTION_DOWN";
                break;
            case  1: 
                name = "MotionEvent.ACTION_UP";
                break;
            case  2:
                name = "MotionEvent.ACTION_MOVE";
                break;
            case  5:
                name = "MotionEvent.ACTION_POINTER_DOWN";
                break;
            case  6:
                name = "MotionEvent.ACTION_POINTER_UP";
                break;
        }
        return name;
    }
    
    private void logEvent( MotionEvent event )
    {
        XLog.x( "X", "Event: %s [%d pointers]", getEventName( event ), event.getPointerCount() );
        for( int i = 0; i < event.getPointerCount(); i++ )
        {
            XLog.x( "X", " + Pointer Index: %d id: %d", i, event.getPointerId( i ) );
        }
    }
    
    /**
     * Returns the pointer id rather than the index, so listeners can follow one finger across
     * events even when indexes shift.
     */
    private int getLocalPointerIndex( MotionEvent event, int pointerIndex )
    {
        return event.getPointerId( pointerIndex );
    }
    
    @Override
    public void evaluateTouchEvent( MotionEvent event )
    {
        // Events are dropped entirely while the sister is mid-stroke, so only one of the two views
        // draws at a time.
        if( mSister == null || !mSister.isDrawing() )
        {
            final int action = event.getActionMasked();
            
            switch( action )
            {
            case MotionEvent.ACTION_DOWN:
            {
                mObjectIsCancelled = false;
                
                // Forwards every pointer the down event carries.
                for( int i = 0; i < event.getPointerCount(); i++ )
                {
                    handleScaleEvent( getLocalPointerIndex( event, i ), event.getX( i ), event.getY( i ), action );
                }
            }
                break;
            
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                if( !mObjectIsCancelled )
                {
                    int index = event.getActionIndex();
                    handleScaleEvent( getLocalPointerIndex( event, index ), event.getX( index ), event.getY( index ), action );
                }
            }
                break;
            case MotionEvent.ACTION_MOVE:
            {
                if( !mObjectIsCancelled )
                {
                    for( int i = 0; i < event.getPointerCount(); i++ )
                    {
                        // For each pointer, batched historical samples are sent oldest first,
                        // before the current sample, so listeners see the full path in order.
                        for( int h = 0; h < event.getHistorySize(); h++ )
                        {
                            final float hx = event.getHistoricalX( i, h );
                            final float hy = event.getHistoricalY( i, h );
                            handleScaleEvent( getLocalPointerIndex( event, i ), hx, hy, action );
                        }
                        handleScaleEvent( getLocalPointerIndex( event, i ), event.getX( i ), event.getY( i ), action );
                    }
                }
            }
                break;
            case MotionEvent.ACTION_UP:
            {
                if( !mObjectIsCancelled )
                {
                    for( int i = 0; i < event.getPointerCount(); i++ )
                    {
                        handleScaleEvent( getLocalPointerIndex( event, i ), event.getX( i ), event.getY( i ), action );
                    }
                }
                // Cleared even when the gesture was cancelled.
                mDrawing = false;
            }
                break;
            
            case MotionEvent.ACTION_POINTER_UP:
            {
                if( !mObjectIsCancelled )
                {
                    int index = event.getActionIndex();
                    handleScaleEvent( getLocalPointerIndex( event, index ), event.getX( index ), event.getY( index ), action );
                }
            }
                break;  
            case MotionEvent.ACTION_CANCEL:
            {
                XLog.x( this, "cwb - Cancelling Current Object!" );
                sendGestureConsumedEvent( DrawingListener.ACTION_CANCEL_CURRENT );
                // Every later event is dropped until the next ACTION_DOWN. mDrawing is cleared so
                // the sister stops ignoring touches.
                mObjectIsCancelled = true;
                mDrawing = false;
            }
                break;
            }
        }
    }
    
    /**
     * Returns (x, y) plus the sister view's screen origin minus this view's origin. Example:
     * sister at (0, 100) and this view at (0, 400); a point at y 50 in the sister becomes 50 + 100
     * - 400 = -250 here.
     */
    private PointF offsetPointFromSister( double x, double y )
    {
        int[] thisOffset = new int[2];
        mTouchView.getLocationOnScreen( thisOffset );
        
        int[] sisterOffset = new int[2];
        mSister.getTouchView().getLocationOnScreen( sisterOffset );
        
        double newX = x;
        double newY = y;
        newX += sisterOffset[0] - thisOffset[0];
        newY += sisterOffset[1] - thisOffset[1];
        
        return new PointF( (float) newX, (float) newY );
    }
    
    private void handleEvent( int index, double x, double y, int action, boolean isSister )
    {
        for ( DrawingListener drawingListener : mDrawingListeners )
        {
            drawingListener.handleEvent( index, x, y, action, isSister );
        }        
    }

    @Override
    public void reset()
    {
        internalReset();
        if( mSister != null )
        {
            mSister.internalReset();
        }
    }
    
    private void internalReset()
    {
        setEventPriority( 1 );
    }
}
