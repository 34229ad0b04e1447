/*
 * Dialog shown when the pinged server matches the saved one. Its OK button just finishes
 * AddServerActivity, and its negative button opens relay settings.
 */
package com.evvalor.apps.fuse;

import android.content.DialogInterface;

import com.evvalor.utilities.Dialogs;

public class AlreadyConnectedServerDialogFragment extends Dialogs.BoringAlertDialogFragment {

    @Override public String getTitle() {
        return getString(R.string.relay_redundent_server_title);
    }

    @Override public String getMessage() {
        return getString(R.string.relay_redundent_server_body);
    }

    @Override public String getPositiveLabel() {
        return getString(R.string.button_ok);
    }

    @Override public String getNegativeLabel() {
        return getString(R.string.relay_redundent_server_no);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The mapping is the reverse of the add dialog: negative goes to settings, positive only
        // closes. The host must be an AddServerActivity.
        AddServerActivity activity = (AddServerActivity) getActivity();
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                activity.sendToSettings(); break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
                activity.ignoreServer(); break;
            }
        }
    }
}
