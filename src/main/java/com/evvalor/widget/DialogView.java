/*
 * In-layout dialog overlay: inflates a title, body, two buttons and a background, and starts
 * hidden. Callers chain the setters to fill in text and listeners, then call show, which only
 * makes the view visible; dismiss and cancel both hide it. All clicks go through one onClick keyed
 * on view id. Positive and negative notify their listener and then hide; the background hides only
 * when cancelOnTouchOutside is set. Hosts must forward back presses to onBackPressed themselves.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvalor.utilities.Strings;

/**
 * Overlay dialog view with a built-in title, body, and positive/negative buttons
 * with click listeners.
 * <p/>
 * Populate it with the setter methods as needed, then {@link #show()}.
 */
public class DialogView extends FrameLayout implements View.OnClickListener, DialogInterface{

	private final TextView mTitle;
	private final TextView mBody;
	private final View mDialog;
	private final Button mNegativeButton;
	private final Button mPositiveButton;

	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnClickListener mNegativeListener;
	private boolean mCancelOnTouchOutside;

	public DialogView(Context context){
		this(context, null);
	}

	public DialogView(Context context, AttributeSet attrs){
		super(context, attrs);
		inflate(context, R.layout.dialog_view, this);

		mTitle = (TextView) findViewById(android.R.id.title);
		mBody = (TextView) findViewById(android.R.id.content);
		mDialog = findViewById(R.id.dialog);

		mNegativeButton = (Button) findViewById(R.id.button_negative);
		mNegativeButton.setOnClickListener(this);
		mPositiveButton = (Button) findViewById(R.id.button_positive);
		mPositiveButton.setOnClickListener(this);
		// Positive button stays hidden until setPositiveButton gives it text; the negative one
		// keeps its inflated visibility.
		mPositiveButton.setVisibility(View.GONE);

		// Setting a listener makes the background clickable, so taps outside the dialog are
		// consumed here rather than reaching views beneath.
		findViewById(R.id.dialogBackground).setOnClickListener(this);
		setVisibility(View.GONE);
	}

	public DialogView setTitle(int resId){
		mTitle.setText(resId);

		return this;
	}

	public DialogView setTitle(String title){
		mTitle.setText(title);

		return this;
	}

	public DialogView setContent(int resId){
		mBody.setText(resId);

		return this;
	}

	public DialogView setContent(String content){
		mBody.setText(content);

		return this;
	}

	/**
	 * A resId of 0 or less hides the button, but the listener is still stored.
	 */
	public DialogView setPositiveButton(int resId, final DialogInterface.OnClickListener onClickListener){
		setTextOrHide(resId, mPositiveButton);
		mPositiveListener = onClickListener;

		return this;
	}

	public DialogView setNegativeButton(int resId, final DialogInterface.OnClickListener onClickListener){
		setTextOrHide(resId, mNegativeButton);
		mNegativeListener = onClickListener;

		return this;
	}

	public DialogView setPositiveButton(String name, final DialogInterface.OnClickListener onClickListener){
		setTextOrHide(name, mPositiveButton);
		mPositiveListener = onClickListener;

		return this;
	}

	public DialogView setNegativeButton(String name, final DialogInterface.OnClickListener onClickListener){
		setTextOrHide(name, mNegativeButton);
		mNegativeListener = onClickListener;

		return this;
	}

	public DialogView setCancelOnTouchOutside(boolean flag){
		mCancelOnTouchOutside = flag;

		return this;
	}

	private void setTextOrHide(int resId, TextView button){
		// Resource ids are positive, so 0 or a negative value means "no button".
		if(resId > 0){
			button.setVisibility(View.VISIBLE);
			button.setText(resId);
		}else{
			button.setVisibility(View.GONE);
		}
	}

	private void setTextOrHide(String text, TextView button){
		// Null, empty or whitespace-only text hides the button.
		if(!Strings.isNullOrWhitespace(text)){
			button.setVisibility(View.VISIBLE);
			button.setText(text);
		}else{
			button.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view){
		// The listener runs before the view is hidden, so it still sees the dialog visible.
		if(view.getId() == R.id.button_positive){
			notifyClickListener(mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			dismiss();
		}else if(view.getId() == R.id.button_negative){
			notifyClickListener(mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			cancel();
		}else if(view.getId() == R.id.dialogBackground && mCancelOnTouchOutside){
			cancel();
		}
	}

	private void notifyClickListener(final DialogInterface.OnClickListener listener, final int whichButton){
		if(listener != null){
			listener.onClick(this, whichButton);
		}
	}

	/**
	 * Dismiss the dialog when pressing the back button.
	 *
	 * @return true if the dialog is visible
	 * @see android.app.Activity#onBackPressed()
	 */
	public boolean onBackPressed(){
		// Returns false when hidden so the host can handle back itself.
		if(getVisibility() == View.VISIBLE){
			cancel();
			return true;
		}
		return false;
	}

	/**
	 * Display this specialized dialog
	 */
	public void show(){
		setVisibility(View.VISIBLE);
	}

	@Override
	public void cancel(){
		// Cancel only hides; there is no separate cancel listener, and the negative listener has
		// already run before this on button clicks.
		dismiss();
	}

	@Override
	public void dismiss(){
		setVisibility(View.GONE);
	}

	public View getDialog(){
		return mDialog;
	}
}
