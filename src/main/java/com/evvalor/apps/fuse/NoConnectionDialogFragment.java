/*
 * Builds its message as a padded TextView and marks a word of it as a link that opens Wi-Fi
 * settings; the dialog shows that view under the title with one OK button.
 */
package com.evvalor.apps.fuse;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evvalor.utilities.LinkHandlerHelper;
import com.evvalor.utilities.PixelCalculator;

import java.util.HashMap;

/**
 * Tells the user that the network needed for sharing is missing. The "settings" part of the
 * message opens the system Wi-Fi settings; OK closes the dialog.
 */
public class NoConnectionDialogFragment extends DialogFragment {

    private class LaunchWIFISettingsClickSpan extends ClickableSpan {
        @Override
        public void onClick(View clicked) {
            // The action string is the platform's Wi-Fi settings action.
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView message = new TextView(getActivity());
        // 10 dp of padding on every side, converted to pixels for this screen.
        int padding = PixelCalculator.convertDipToPixels(getActivity(), 10);
        message.setPadding(padding, padding, padding, padding);
        HashMap<String, ClickableSpan> mapping = new HashMap<String, ClickableSpan>();
        // Maps the word "settings" to the span; LinkHandlerHelper applies this mapping to the
        // message string.
        mapping.put("settings", new LaunchWIFISettingsClickSpan());
        LinkHandlerHelper.setUserHandledClickableText(message, R.string.check_network_settings_message, mapping);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.check_network_settings_title)
                .setView(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
