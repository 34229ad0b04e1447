/*
 * Retry/cancel alert for a relay URL that could not be reached, with AddServerActivity as its
 * host.
 */
package com.evvalor.apps.fuse;

import android.content.DialogInterface;

import com.evvalor.utilities.Dialogs;

public class RelayUrlUnreachableDialogFragment extends Dialogs.BoringAlertDialogFragment {

    @Override
    public String getTitle() {
    // Uses the same title string as RelayUnreachableDialogFragment; only the body string is
    // specific to the URL.
    return getString(R.string.error_relay_unreachable_title);
    }

    @Override
    public String getMessage() {
        return getString(R.string.relay_cant_reach_url_body);
    }

    @Override
    public String getPositiveLabel() {
        return getString(R.string.button_retry);
    }

    @Override
    public String getNegativeLabel() {
        return getString(R.string.cancel);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The host is cast to AddServerActivity: retry calls its retry, cancel calls ignoreServer,
        // and other buttons do nothing.
        AddServerActivity activity = (AddServerActivity)getActivity();
        switch ( which ) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.retry();
            break;
            case DialogInterface.BUTTON_NEGATIVE:
                activity.ignoreServer();
            break;
        }
    }
}
