/*
 * Button that shifts its content down while pressed by adding depressBy pixels of top padding on
 * ACTION_DOWN and removing them again on ACTION_UP or ACTION_CANCEL.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class DepressedTextButton extends Button{
	private int mDepressByAmount;

	public DepressedTextButton(Context context, AttributeSet attrs){
		super(context, attrs);

		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.DepressedTextButton);

		mDepressByAmount = typed.getDimensionPixelOffset(R.styleable.DepressedTextButton_depressBy, 0);
		typed.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Other actions such as ACTION_MOVE keep a diff of 0; e.g. depressBy 4 and top padding 10
		// give 14 while held and 10 after release.
		int paddingDiff = 0;

		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				paddingDiff = mDepressByAmount;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				paddingDiff = -mDepressByAmount;
				break;
		}

		setPadding(getPaddingLeft(), getPaddingTop() + paddingDiff, getPaddingRight(), getPaddingBottom());
		invalidate();

		return super.onTouchEvent(event);
	}
}
