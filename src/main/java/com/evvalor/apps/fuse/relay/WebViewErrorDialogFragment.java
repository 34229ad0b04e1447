/*
 * Shows a login web-view error as an alert whose message is the text passed to newInstance and
 * whose positive button reads retry; the negative label is null.
 */
package com.evvalor.apps.fuse.relay;

import android.os.Bundle;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

public class WebViewErrorDialogFragment extends Dialogs.BoringAlertDialogFragment
{
    public static final String ERROR_BODY = "ERROR_BODY";

    /**
     * Create it through this factory: the description goes into the arguments bundle under
     * ERROR_BODY, where getMessage reads it back.
     */
    public static WebViewErrorDialogFragment newInstance(String webErrorDescription)
    {
        WebViewErrorDialogFragment dialog = new WebViewErrorDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ERROR_BODY, webErrorDescription);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.error_login_webview_title);
    }

    @Override
    public String getMessage()
    {
        return Bundles.safeGetString(getArguments(), ERROR_BODY);
    }

    @Override
    public String getPositiveLabel()
    {
        return getString(R.string.button_retry);
    }

    @Override
    public String getNegativeLabel()
    {
        return null;
    }

}
