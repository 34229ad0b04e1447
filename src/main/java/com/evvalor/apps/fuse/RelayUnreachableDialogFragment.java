/*
 * Retry/cancel alert shown when the relay cannot be reached, built on
 * Dialogs.BoringAlertDialogFragment, which takes its title, message and button labels from the
 * getters here. It is tied to QRScanActivity: cancel calls that activity's cancel, and retry asks
 * a NetworkUpdatedListener host to recheck. After either button the camera preview is restarted.
 */
package com.evvalor.apps.fuse;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvalor.utilities.Dialogs;

public class RelayUnreachableDialogFragment extends Dialogs.BoringAlertDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog, so this lock-down applies
        // only in dialog mode. Outside touches and every key are then ignored, leaving the
        // buttons, or back on the QR scanner, as the only ways out.
        if( getDialog() != null ) {
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // consume all keys; back on the QR scanner dismisses and restarts the camera preview
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (getActivity() instanceof QRScanActivity)) {
                        QRScanActivity act = (QRScanActivity)getActivity();
                        act.restartCameraPreview();
                        getDialog().dismiss();
                    }
                    return true;
                }
            });
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public String getTitle() {
        return getString(R.string.error_relay_unreachable_title);
    }

    @Override
    public String getMessage() {
        return getString(R.string.error_relay_unreachable_body);
    }

    @Override
    public String getPositiveLabel() {
        return getString(R.string.button_retry);
    }

    @Override
    public String getNegativeLabel() {
        return getString(R.string.button_cancel);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch ( which ) {
            case DialogInterface.BUTTON_NEGATIVE:
                    ((QRScanActivity) getActivity()).cancel();
            break;
            case DialogInterface.BUTTON_POSITIVE:
                if ( getActivity() instanceof CheckNetworkDialogFragment.NetworkUpdatedListener) {
                    ((CheckNetworkDialogFragment.NetworkUpdatedListener) getActivity()).onNetworkUpdated();
                }
            break;
        }
        // This runs for every button, including ones not matched above, so the scanner camera
        // resumes whatever the choice.
        if ( getActivity() instanceof QRScanActivity) {
            ((QRScanActivity) getActivity()).restartCameraPreview();
        }
    }
}
