/*
 * Shows a retry/cancel alert asking the user to check network settings, with a tappable part of
 * the message that opens the system Wi-Fi settings. Retry calls back to the host activity if it
 * implements NetworkUpdatedListener. Cancel and the back key act only when the host is a
 * QRScanActivity, which is told to cancel or to restart its camera preview. The dialog comes from
 * onCreateDialog, and onCreateView then changes that dialog's touch and key handling.
 */
package com.evvalor.apps.fuse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvalor.utilities.LinkHandlerHelper;
import com.evvalor.utilities.PixelCalculator;

import java.util.HashMap;

public final class CheckNetworkDialogFragment extends DialogFragment implements
      DialogInterface.OnClickListener {

   /**
    * Span for the "settings" part of the message; it starts the Wi-Fi settings screen through the
    * fragment, so the fragment must still be attached when it is tapped.
    */
   private class LaunchWIFISettingsClickSpan extends ClickableSpan {
      @Override
      public void onClick(View clicked) {
         Intent launchSettings = new Intent("android.settings.WIFI_SETTINGS");
         startActivity(launchSettings);
      }
   }

   /**
    * A host activity that wants to retry after a settings change implements this; the fragment
    * finds it by checking its activity's type, not by registration.
    */
   public interface NetworkUpdatedListener {
      public void onNetworkUpdated();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {

      if (getDialog() != null) {
         getDialog().setCanceledOnTouchOutside(false);
         // The listener returns true for every key, so no key closes the dialog on its own; back
         // closes it only for a QRScanActivity host, after restarting its preview.
         getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               if (keyCode == KeyEvent.KEYCODE_BACK) {
                  if (getActivity() instanceof QRScanActivity) {
                     QRScanActivity act = ((QRScanActivity) getActivity());
                     act.restartCameraPreview();
                     getDialog().dismiss();
                  }
               }
               return true;

            }
         });
      }

      return super.onCreateView(inflater, container, savedInstanceState);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The message is a TextView with 10dp padding on each side, used as the dialog's custom view
      // so the clickable span can work.
      TextView message = new TextView(getActivity());
      message.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
      int padding = PixelCalculator.convertDipToPixels(getActivity(), 10);
      message.setPadding(padding, padding, padding, padding);
      setUpMessage(message);

      // Both buttons report to this fragment's onClick, which tells them apart by the which value.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.check_network_settings_title)
            .setPositiveButton(R.string.button_retry, this)
            .setNegativeButton(R.string.button_cancel, this).setView(message);
      return builder.create();
   }

   private void setUpMessage(TextView tv) {
      HashMap<String, ClickableSpan> mapping = new HashMap<String, ClickableSpan>();
      // Pairs the key "settings" with the span that opens Wi-Fi settings; LinkHandlerHelper
      // applies it to the message resource text.
      mapping.put("settings", new LaunchWIFISettingsClickSpan());
      LinkHandlerHelper.setUserHandledClickableText(tv, R.string.check_network_settings_message,
            mapping);
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      switch (which) {
         case Dialog.BUTTON_POSITIVE:
            if (getActivity() instanceof NetworkUpdatedListener) {
               NetworkUpdatedListener l = (NetworkUpdatedListener) getActivity();
               l.onNetworkUpdated();
            }
            break;
         case Dialog.BUTTON_NEGATIVE:
            if (getActivity() instanceof QRScanActivity) {
               QRScanActivity act = ((QRScanActivity) getActivity());
               act.cancel();
            }
            break;
      }
      // Runs after either button, so a QRScanActivity host gets its preview restarted after
      // onNetworkUpdated or cancel.
      if (getActivity() instanceof QRScanActivity) {
         QRScanActivity act = ((QRScanActivity) getActivity());
         act.restartCameraPreview();
      }
   }
}
