/*
 * Image button that keeps a checked flag, flips it on every click, and exposes it as the
 * state_checked drawable state so state-list drawables can show it. Every setChecked call, even
 * one that leaves the value unchanged, refreshes the drawable state and notifies the listener if
 * one is set.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton implements Checkable{

	private static final int[] CheckedStateSet = new int[] {
		android.R.attr.state_checked
	};

	public interface OnCheckedChangeListener{
		void onCheckedChanged(final CheckableImageButton button, final boolean isChecked);
	}
	private OnCheckedChangeListener mOnCheckedChangeListener;

	private boolean mIsChecked = false;

	public CheckableImageButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener){
		mOnCheckedChangeListener = checkedChangeListener;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace){
		// Asks for one extra slot so state_checked can be merged in below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if(isChecked()){
			mergeDrawableStates(drawableState, CheckedStateSet);
		}

		return drawableState;
	}

	@Override
	public boolean performClick(){
		// Toggling before super.performClick means click listeners already see the new checked
		// state.
		toggle();

		return super.performClick();
	}

	@Override
	public void setChecked(boolean isChecked){
		mIsChecked = isChecked;
		refreshDrawableState();
		postInvalidate();
		if(mOnCheckedChangeListener != null){
			mOnCheckedChangeListener.onCheckedChanged(this, isChecked());
		}
	}

	@Override
	public boolean isChecked(){
		return mIsChecked;
	}

	@Override
	public void toggle(){
		setChecked(!isChecked());
	}
}
