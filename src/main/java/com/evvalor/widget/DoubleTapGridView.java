/*
 * Grid view that routes touches through a GestureDetector, so a tap reaches the item-click
 * listener only after a double tap is ruled out, and a quick second tap goes to the double-tap
 * listener instead. While detection is on, GridView's own item-click path is swallowed. Selection
 * and check changes made during the superclass's touch handling are also dropped. The detector's
 * listener then maps the touch point to a visible child and calls the click, long-click or
 * double-tap listener. Turning detection off restores plain GridView behavior.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class DoubleTapGridView extends GridView{
	public interface OnItemDoubleTapListener{
		/**
		 * Double-tap callback.
		 * There is no OnItemLongDoubleTapListener (obviously) so long press has to go to the typical OnItemLongClickListener.
		 */
		public void onItemDoubleTap(AdapterView<?> parent, View child, int position, long id);
	}

	private OnItemDoubleTapListener mOnItemDoubleTapListener;
	private GestureDetector mGestureDetector;
	private boolean mRespondToEvents = true;

	private View getChildAtPosition(int position){
		// Maps adapter position to child index, e.g. first visible 12 and position 15 give child
		// 3; INVALID_POSITION (-1) from pointToPosition always yields a negative index and so
		// null.
		final int index = position - getFirstVisiblePosition();
		if(index >= 0 && index < getChildCount()){
			return getChildAt(index);
		}
		return null;
	}

	public DoubleTapGridView(Context context, AttributeSet attrs){
		super(context, attrs);
		// Double-tap detection is on by default.
		enableDoubleTap(true);
	}

	public void setOnItemDoubleTapListener(OnItemDoubleTapListener doubleTapListener){
		mOnItemDoubleTapListener = doubleTapListener;
	}

	public OnItemDoubleTapListener getOnDoubleTapListener(){
		return mOnItemDoubleTapListener;
	}

	public void enableDoubleTap(boolean enable){
		if(enable){
			// A new detector starts with no pending gesture state.
			mGestureDetector = new GestureDetector(getContext(), new DoubleTapListener());
		}else{
			mGestureDetector = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if(mGestureDetector != null){
			// The flag is cleared only while super runs, so setSelection and setItemChecked calls
			// it makes are ignored; the result is true if either handler consumed the event.
			mRespondToEvents = false;
			boolean handledBySuper = super.onTouchEvent(ev);
			mRespondToEvents = true;
			boolean consumed = mGestureDetector.onTouchEvent(ev);
			return handledBySuper || consumed;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performItemClick(View view, int position, long id){
		// With detection on, the click produced by super.onTouchEvent lands here and is swallowed,
		// leaving onSingleTapConfirmed as the only source of item clicks.
		if(mGestureDetector == null){ //If we're not double-tap-enabled, just carry on
			return super.performItemClick(view, position, id);
		}
		// Otherwise, consume the click
		return true;
	}

	// Selection and check changes made while the superclass handles a touch event are ignored;
	// the GestureDetector decides what a touch means.
	@Override
	public void setSelection(int position){
		if(mRespondToEvents){
			super.setSelection(position);
		}
	}

	@Override
	public void setItemChecked(int position, boolean value){
		if(mRespondToEvents){
			super.setItemChecked(position, value);
		}
	}

	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDown(MotionEvent event){
			// Returning true makes the detector report ACTION_DOWN as consumed, so onTouchEvent
			// returns true and the grid keeps getting the gesture.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e){
			int position = DoubleTapGridView.this.pointToPosition((int) e.getX(), (int) e.getY());
			View view = getChildAtPosition(position);
			if(mOnItemDoubleTapListener != null && view != null){
				// A non-null child means the position came from the adapter, so getAdapter is used
				// without a null check.
				mOnItemDoubleTapListener.onItemDoubleTap(DoubleTapGridView.this, view, position, DoubleTapGridView.this.getAdapter().getItemId(position));
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){
			// Fires only after the double-tap timeout passes with no second tap, so item clicks
			// arrive with that delay.
			int position = DoubleTapGridView.this.pointToPosition((int) e.getX(), (int) e.getY());
			View view = getChildAtPosition(position);
			if(getOnItemClickListener() != null && view != null){
				getOnItemClickListener().onItemClick(DoubleTapGridView.this, view, position, DoubleTapGridView.this.getAdapter().getItemId(position));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e){
			// The long-click listener's boolean result is ignored, and the tap is not cancelled by
			// it.
			int position = DoubleTapGridView.this.pointToPosition((int) e.getX(), (int) e.getY());
			View view = getChildAtPosition(position);
			if(getOnItemLongClickListener() != null && view != null){
				getOnItemLongClickListener().onItemLongClick(DoubleTapGridView.this, view, position, DoubleTapGridView.this.getAdapter().getItemId(position));
			}
		}
	}
}
