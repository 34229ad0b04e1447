/*
 * Dialog that promotes connecting to one share target, chosen by the ShareTarget argument stored
 * under the SHARE_TARGET key. onCreateView inflates the layout, wires up the connect text and the
 * link-aware body, then fills the header, triangle, colour and texts from that target's resources.
 * Tapping connect starts either a settings activity or barcode capture from the host activity,
 * then dismisses the dialog. Opening the dialog, connecting and tapping a link are each logged to
 * analytics with the target's display name.
 */
package com.evvalor.apps.fuse;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.knowmia.KnowmiaSettingsActivity;
import com.evvalor.utilities.ListenableLinkMovementMethod;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;

public class MarketingFragment extends DialogFragment implements ListenableLinkMovementMethod.OnLinkClickedListener {

    /**
     * Read from the fragment arguments in onCreateView; the connect listener and every analytics
     * call depend on it.
     */
    private ShareTarget mTargetApp;

    private TextView mBodyText;
    private TextView mHeaderText;
    private ImageView mHeaderTriangle;
    private TextView mConnectText;

    /**
     * ShareTarget.KNOWMIA opens KnowmiaSettingsActivity; every other target opens
     * BarcodeCaptureActivity with autofocus on and the target passed under the same SHARE_TARGET
     * key.
     */
    private View.OnClickListener mOnConnectClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.logEvent(Events.Share.MARKETING_CONNECT, "Product", mTargetApp.getDisplayName(getContext()));

            final Intent intent;
            if (mTargetApp != null && mTargetApp == ShareTarget.KNOWMIA) {
                intent = new Intent(getActivity(), KnowmiaSettingsActivity.class);
            }
            else {
                intent = new Intent(getActivity(), BarcodeCaptureActivity.class)
                        .putExtra("AutoFocus", true)
                        .putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", mTargetApp);
            }

            // Started from the host activity rather than the fragment, so the result for request
            // code 11001 is delivered to the activity's onActivityResult; the dialog is dismissed
            // straight after.
            getActivity().startActivityForResult(intent, 11001);
            MarketingFragment.this.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.marketing_dialog, null);

        // A window feature must be requested before the dialog's content is set, which is why the
        // no-title request sits here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mTargetApp = (ShareTarget) getArguments().getSerializable("com.evvalor.android.sharelib.extra.SHARE_TARGET");

        mBodyText = (TextView)view.findViewById(R.id.marketingBody);
        // Passing this registers the fragment as the OnLinkClickedListener, so link taps in the
        // HTML body reach onLinkClicked.
        mBodyText.setMovementMethod(new ListenableLinkMovementMethod(this));
        mHeaderText = (TextView)view.findViewById(R.id.marketingHeader);
        mHeaderTriangle = (ImageView)view.findViewById(R.id.headerTriangle);
        mConnectText = (TextView)view.findViewById(R.id.marketingConnect);
        mConnectText.setOnClickListener(mOnConnectClick);

        // Each known target gets its own resource set; a missing or unrecognised target only logs
        // an error and leaves the layout's default texts in place.
        if (mTargetApp != null && mTargetApp == ShareTarget.SNAGIT) {
            setupSnagitAssets();
        }
        else if (mTargetApp != null && mTargetApp == ShareTarget.CAMTASIA) {
            setupCamtasiaAssets();
        }
        else if (mTargetApp != null && mTargetApp == ShareTarget.KNOWMIA) {
            setupRelayAssets();
        }
        else {
            XLog.e(this, "UNKNOWN APP ID");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged in onStart, so the opened event is recorded each time the dialog becomes visible,
        // not only when it is created.
        Analytics.logEvent(Events.Share.MARKETING_OPENED, "Product", mTargetApp.getDisplayName(getContext()));
    }

    /**
     * The body string is parsed as HTML, and the computer drawable is placed to the left of the
     * text.
     */
    private void setupSnagitAssets() {
        mBodyText.setText(Html.fromHtml(getString(R.string.snagitmarket_body)));
        mBodyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.snagit_computer, 0, 0, 0);

        mHeaderText.setText(getString(R.string.snagitmarket_header));
        mHeaderTriangle.setImageResource(R.drawable.snagit_triangle);
        mHeaderText.setBackgroundColor(getResources().getColor(R.color.snagit_blue));

        mConnectText.setText(getString(R.string.snagitmarket_connect));
    }

    private void setupCamtasiaAssets() {
        mBodyText.setText(Html.fromHtml(getString(R.string.cammarket_body)));
        mBodyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.camtasia_computer, 0, 0, 0);

        mHeaderText.setText(getString(R.string.cammarket_header));
        mHeaderTriangle.setImageResource(R.drawable.camtasia_triangle);
        mHeaderText.setBackgroundColor(getResources().getColor(R.color.camtasia_green));

        mConnectText.setText(getString(R.string.cammarket_connect));
    }

    private void setupRelayAssets() {
        mBodyText.setText(Html.fromHtml(getString(R.string.knowmiamarket_body)));
        mBodyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.techsmithknowmia_computer, 0, 0, 0);

        mHeaderText.setText(getString(R.string.knowmiamarket_header));
        mHeaderTriangle.setImageResource(R.drawable.techsmithknowmia_triangle);
        mHeaderText.setBackgroundColor(getResources().getColor(R.color.techsmithknowmia_orange));

        mConnectText.setText(getString(R.string.knowmiamarket_connect));
    }

    @Override
    public void onLinkClicked(String link) {
        Analytics.logEvent(Events.Share.LEARN_MORE, "Product", mTargetApp.getDisplayName(getContext()));
    }
}
