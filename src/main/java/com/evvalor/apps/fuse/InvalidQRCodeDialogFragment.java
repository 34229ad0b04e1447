/*
 * Alert shown when a scanned QR code is not supported. Dialogs.BoringAlertDialogFragment builds it
 * from the title, message and button labels given here. Retry calls the host's onNetworkUpdated
 * when the host implements CheckNetworkDialogFragment.NetworkUpdatedListener. Cancel calls cancel
 * on the QRScanActivity host. Outside touches are ignored, and back works only for a
 * QRScanActivity host.
 */
package com.evvalor.apps.fuse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvalor.utilities.Dialogs;

public class InvalidQRCodeDialogFragment extends Dialogs.BoringAlertDialogFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
      if(getDialog() != null) {
         getDialog().setCanceledOnTouchOutside(false);
         getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               if(keyCode == KeyEvent.KEYCODE_BACK) {
                  if (getActivity() instanceof QRScanActivity){
                     QRScanActivity act = ((QRScanActivity) getActivity());
                     act.restartCameraPreview();
                     getDialog().dismiss();
                  }
               }
               // Returning true consumes every key, so back on any other host, and any other key,
               // leaves the dialog open.
               return true;

            }
         });
      }

      return super.onCreateView(inflater, container, savedInstanceState);
   }
   
   @Override
   public String getTitle() {
      return getString(R.string.error_unsupported_qr_title);
   }

   @Override
   public String getMessage() {
      return getString(R.string.error_unsupported_qr_body);
   }

   @Override
   public String getPositiveLabel() {
      return getString(R.string.button_retry);
   }

   @Override
   public String getNegativeLabel() {
      return getString(R.string.button_cancel);
   }

   /**
    * Neither button restarts the camera preview here; only the back key does that.
    */
   @Override
   public void onClick(DialogInterface dialog, int which) {
      switch (which) {
         case AlertDialog.BUTTON_POSITIVE:
            if (getActivity() instanceof CheckNetworkDialogFragment.NetworkUpdatedListener) {
               CheckNetworkDialogFragment.NetworkUpdatedListener l =
                     (CheckNetworkDialogFragment.NetworkUpdatedListener) getActivity();
               l.onNetworkUpdated();
            }
            break;
         // The host is cast directly, so it must be a QRScanActivity when cancel is pressed.
         case AlertDialog.BUTTON_NEGATIVE:
            ((QRScanActivity) getActivity()).cancel();
            break;
      }
   }
}
