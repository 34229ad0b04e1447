/*
 * Yes/No dialog whose title and body are picked by the caller. Yes makes the host
 * AddServerActivity save the server and offer sign-in; No makes it finish.
 */
package com.evvalor.apps.fuse;

import android.content.DialogInterface;
import android.os.Bundle;

import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

public class AddServerDialogFragment extends Dialogs.BoringAlertDialogFragment {

    public static final String MSG_TITLE = "MSG_TITLE";
    public static final String MSG_BODY = "MSG_BODY";

    public static AddServerDialogFragment newInstance(String title, String body) {
        AddServerDialogFragment fragment = new AddServerDialogFragment();
        // Title and body go into the fragment arguments, which the framework keeps when it
        // re-creates the fragment. The getters read them back from there.
        Bundle args = new Bundle();
        args.putString(MSG_TITLE, title);
        args.putString(MSG_BODY, body);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public String getTitle() {
        return Bundles.safeGetString(getArguments(), MSG_TITLE);
    }

    @Override public String getMessage() {
        return Bundles.safeGetString(getArguments(), MSG_BODY);
    }

    @Override public String getPositiveLabel() {
        return getString(R.string.button_yes);
    }

    @Override public String getNegativeLabel() {
        return getString(R.string.button_no);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The host must be an AddServerActivity or this cast throws. Button values other than the
        // two handled leave the activity as it is.
        AddServerActivity activity = (AddServerActivity) getActivity();
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                activity.ignoreServer(); break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
                activity.registerServerAndOfferLogin(); break;
            }
        }
    }
}
