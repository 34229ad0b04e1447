/*
 * Hides the on-screen keyboard for a given view or for an activity's focused view; clearFocus
 * removes an EditText's focus before hiding.
 */
package com.evvalor.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Input {

	public static void clearFocus(EditText view) {
		view.clearFocus();
		Input.hideSoftKeyboard(view);
	}
	public static void hideSoftKeyboard(View view) {
	  if (view == null) {
		  XLog.d(Input.class, "The View passed to hideSoftKeyboard was null");
	  } else {
	    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if( imm != null){
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);    
	    }
	  }
	}

	public static void hideSoftKeyboard(Activity activity) {
		// Find the currently focused view
		View viewToClear = activity.getCurrentFocus();
		// getCurrentFocus can be null when nothing has focus; the View overload then just logs and
		// returns.
		hideSoftKeyboard(viewToClear);
	}
}
