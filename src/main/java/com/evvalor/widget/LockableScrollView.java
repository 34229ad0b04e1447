/*
 * Is a ScrollView whose lock is read once from the scrollLocked XML attribute, and there is no
 * setter for it. While locked, it refuses to start touch scrolls, does not steal touches from its
 * children, and ignores arrow, page and trackball scrolling. While unlocked, every call passes
 * straight to ScrollView.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {
	private boolean mIsScrollLocked = false;

	public LockableScrollView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.LockableScrollView );
		mIsScrollLocked = a.getBoolean( R.styleable.LockableScrollView_scrollLocked, false );
		a.recycle();
	}

	public LockableScrollView( Context context ) {
		this( context, null );
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// Only the down event is refused while locked. Returning false on down means this view is
		// not given the rest of that gesture, so the later events can be passed to super without
		// causing a scroll.
		if( ev.getAction() == MotionEvent.ACTION_DOWN ) {
			if( !mIsScrollLocked ) {
				return super.onTouchEvent( ev );
			}
		} else {
			return super.onTouchEvent( ev );
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		// Never intercepting leaves the whole gesture with the children, so taps on them still
		// work while the view is locked.
		if( mIsScrollLocked ) {
			return false;
		}
		return super.onInterceptTouchEvent( ev );
	}

	@Override
	public boolean arrowScroll( int direction ) {
		if( mIsScrollLocked ) {
			return false;
		}
		return super.arrowScroll( direction );
	}

	@Override
	public boolean pageScroll( int direction ) {
		if( mIsScrollLocked ) {
			return false;
		}
		return super.pageScroll( direction );
	}

	@Override
	public boolean onTrackballEvent( MotionEvent event ) {
		if( mIsScrollLocked ) {
			return false;
		}
		return super.onTrackballEvent( event );
	}

}
