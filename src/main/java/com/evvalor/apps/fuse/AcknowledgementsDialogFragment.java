/*
 * Builds an alert dialog with the acknowledgements title and text and one OK button; OK has no
 * listener, so it only closes the dialog.
 */
package com.evvalor.apps.fuse;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Settings' acknowledgements: the third-party software the app is built with.
 */
public class AcknowledgementsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.acknowledgements_title)
                .setMessage(R.string.acknowledgements_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
