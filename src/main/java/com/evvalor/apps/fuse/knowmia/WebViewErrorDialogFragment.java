/*
 * Error dialog for Knowmia web view failures, titled with a fixed string and showing the caller's
 * error text as its message. The text travels in the fragment's arguments bundle under ERROR_BODY,
 * so it is read back through getArguments when the dialog builds its message. The positive button
 * is labelled retry.
 */
package com.evvalor.apps.fuse.knowmia;

import android.os.Bundle;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

/**
 * Creates a retry error dialog for when anything happens when using the Knowmia web views.
 */
public class WebViewErrorDialogFragment extends Dialogs.BoringAlertDialogFragment {

    public static final String ERROR_BODY = "ERROR_BODY";

    public static WebViewErrorDialogFragment newInstance(String errorBody) {

        WebViewErrorDialogFragment frag = new WebViewErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_BODY, errorBody);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public String getTitle() {
        return getString( R.string.error_login_webview_title);
    }

    @Override
    public String getMessage() {
        Bundle bundle = getArguments();
        // Read from arguments rather than a field, so the message is still available when the
        // fragment is recreated from its arguments.
        return Bundles.safeGetString( bundle, ERROR_BODY );
    }

    @Override
    public String getPositiveLabel() {
        return getString(R.string.button_retry);
    }

    @Override
    public String getNegativeLabel() {
        return null;
    }
}
