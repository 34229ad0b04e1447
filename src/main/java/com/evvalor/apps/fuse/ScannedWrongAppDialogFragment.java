/*
 * Shows a non-dismissable alert naming the intended and the actual target app, with only an OK
 * label. newInstance stores the host, the intended app id and the actual app id in the arguments.
 * getMessage turns both ids into display names through TargetApp. The back key, the OK click and a
 * cancel each restart the camera preview when the host activity is QRScanActivity. Only a cancel
 * also finishes the activity.
 */
package com.evvalor.apps.fuse;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvalor.apps.fuse.hosts.Host;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

public class ScannedWrongAppDialogFragment extends Dialogs.BoringAlertDialogFragment {
    private static final String EXTRA_ACTUAL_APP = "ACTUAL_APP";
    private static final String EXTRA_INTENDED_APP = "INTENDED_APP";
    private static final String EXTRA_HOST = "HOST";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog, so the touch and key
        // setup only runs in dialog mode.
        if (getDialog() != null) {
            // Outside taps can't cancel the dialog, so onCancel is not reached that way.
            getDialog().setCanceledOnTouchOutside(false);

            // Disabling back button from dialog
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back restarts the preview and dismisses only under QRScanActivity; under any
                    // other activity back does nothing. A plain dismiss does not go through
                    // onCancel, so the activity stays open.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (getActivity() instanceof QRScanActivity) {
                            QRScanActivity act = (QRScanActivity) getActivity();
                            act.restartCameraPreview();
                            getDialog().dismiss();
                        }
                    }
                    // Returning true consumes every key event, not just back.
                    return true;
                }
            });
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public static ScannedWrongAppDialogFragment newInstance(Host host, String intendedApp, String actualApp) {
        ScannedWrongAppDialogFragment fragment = new ScannedWrongAppDialogFragment();
        Bundle bundle = new Bundle();
        // putParcelable needs Host to be Parcelable; the host is stored but not read anywhere in
        // this class.
        bundle.putParcelable(EXTRA_HOST, host);
        bundle.putString(EXTRA_INTENDED_APP, intendedApp);
        bundle.putString(EXTRA_ACTUAL_APP, actualApp);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.scanned_wrong_app_title);
    }

    @Override
    public String getMessage() {
        // TargetApp maps only the camtasia and snagit ids, so any other id, relay included, yields
        // a null name here.
        String intendedAppName = TargetApp.getFriendlyNameForAppId(getActivity(), Bundles.safeGetString(getArguments(), EXTRA_INTENDED_APP));
        String actualAppName = TargetApp.getFriendlyNameForAppId(getActivity(), Bundles.safeGetString(getArguments(), EXTRA_ACTUAL_APP));
        return getString(R.string.scanned_wrong_app_body, intendedAppName, actualAppName);
    }

    @Override
    public String getPositiveLabel() {
        return getString(R.string.button_ok);
    }

    @Override
    public String getNegativeLabel() {
        // No negative label is supplied.
        return null;
    }

    /**
     * The `which` argument is ignored, so every button does the same thing: cancel the scan in the
     * host QRScanActivity, then restart its camera preview.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((QRScanActivity) getActivity()).cancel();
        if (getActivity() instanceof QRScanActivity) {
            ((QRScanActivity) getActivity()).restartCameraPreview();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling restarts the preview first and then finishes the host activity, whatever its
        // type.
        if (getActivity() instanceof QRScanActivity) {
            QRScanActivity act = (QRScanActivity) getActivity();
            act.restartCameraPreview();
        }
        getActivity().finish();
    }
}
