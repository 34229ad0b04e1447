package com.evvalor.android.drawlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Passes touches that reach this layout's own onTouchEvent to a listener. Without a listener,
 * every touch is consumed.
 */
public class TouchEventForwardingRelativeLayout extends RelativeLayout {
    private OnTouchForwardedListener mTouchForwardedListener;
    
    /**
     * Relative layout that can have touch events forwarded to it using 
     * {@see #setTouchReceiver} If no listener is specified and this 
     * RelativeLayout gets a touch event, it's consumed and no touch 
     * events are passed down to its children.
     */
    public TouchEventForwardingRelativeLayout(Context context) {
        super(context);
    }

    public TouchEventForwardingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchEventForwardingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public interface OnTouchForwardedListener {
        /**
         * Called when our {@link #onTouchEvent(MotionEvent)} gets a touch.
         */
        public boolean onTouchForwarded(TouchEventForwardingRelativeLayout received, MotionEvent event);
    }
    
    public void setTouchReceiver(OnTouchForwardedListener listener) {
        mTouchForwardedListener = listener;
    }
    
    /**
     * Changes the event in place, moving its coordinates from this layout's frame to the
     * destination's. For example, with this layout at screen y 100 and the destination at y 300,
     * the offset is -200, so y 250 becomes 50.
     */
    public void offsetMotionEventForDestination(MotionEvent source, View destination) {
        int[] thisPos = new int[2];
        this.getLocationOnScreen(thisPos);
        
        int[] destPos = new int[2];
        destination.getLocationOnScreen(destPos);
        
        source.offsetLocation(thisPos[0] - destPos[0], thisPos[1] - destPos[1]);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchForwardedListener != null) {
            return mTouchForwardedListener.onTouchForwarded(this, event);
        }
        else {
            // Returning true claims the gesture, so the rest of the touch sequence is delivered
            // here rather than to views beneath.
            return true;
        }
    }
    
}
