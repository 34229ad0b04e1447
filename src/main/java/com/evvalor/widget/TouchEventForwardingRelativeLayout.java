package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 
 * Forwards received touch events to the OnTouchForwardedListener set with
 * setTouchReceiver. offsetMotionEventForDestination can be used to map an
 * event's coordinates onto another view.
 * 
 *
 */
public class TouchEventForwardingRelativeLayout extends RelativeLayout {
	/**
	 * The return value becomes onTouchEvent's result. Return true to keep receiving the rest of
	 * the gesture.
	 */
	public static interface OnTouchForwardedListener {
		boolean onTouchForwarded(final TouchEventForwardingRelativeLayout receiver, final MotionEvent e);
	}
	
	private OnTouchForwardedListener mTouchForwardedListener;
	
	public TouchEventForwardingRelativeLayout(final Context context) {
		super(context);
	}

	public TouchEventForwardingRelativeLayout(final Context context, final AttributeSet attribSet) {
		super(context, attribSet);
	}
	
	public TouchEventForwardingRelativeLayout(final Context context, final AttributeSet attribSet, final int flags) {
		super(context, attribSet, flags);
	}
	
	public void setTouchReceiver(final OnTouchForwardedListener rec) {
		mTouchForwardedListener = rec;
	}
	
	// Handle offsetting motion event on this (RelativeLayout) view to reflect the motion event on
	// the touchReceiver view.
	public void offsetMotionEventForDestination(final MotionEvent event, final View touchReceiver) {
		// Shifts the caller's event in place by the screen offset between the views. For example,
		// with this view at y=100 and the receiver at y=300, y moves by -200. Both views need to
		// be on screen for the locations to be meaningful.
		int[] srcLoc = new int[2];
		this.getLocationOnScreen(srcLoc);
		
		int[] touchRecLoc = new int[2];
		touchReceiver.getLocationOnScreen(touchRecLoc);
		
		event.offsetLocation(srcLoc[0] - touchRecLoc[0], srcLoc[1] - touchRecLoc[1]);
	}
	
	public boolean onTouchEvent(final MotionEvent e) {
		if (mTouchForwardedListener != null) {
			return mTouchForwardedListener.onTouchForwarded(this, e);
		}
		// Without a listener, every touch is consumed here and not passed on to the parent.
		return true;
	}
}
