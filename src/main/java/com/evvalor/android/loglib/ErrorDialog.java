/*
 * Builds and shows an Android alert dialog holding an error message and one OK button; both show
 * overloads go through make.
 */
package com.evvalor.android.loglib;

import android.app.AlertDialog;
import android.content.Context;

public class ErrorDialog {
  public static AlertDialog.Builder make(Context context, String errorMessage) {
    // A null OK listener keeps the default behaviour, so tapping OK just dismisses the dialog.
    return new AlertDialog.Builder(context)
        .setMessage(errorMessage)
        .setPositiveButton(android.R.string.ok, null);
  }

  public static AlertDialog show(Context context, String errorMessage) {
    return make(context, errorMessage).show();
  }

  public static AlertDialog show(Context context, int errorMessageId) {
    return make(context, context.getString(errorMessageId)).show();
  }
}
