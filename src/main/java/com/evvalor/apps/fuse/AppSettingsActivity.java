/*
 * A settings screen where one shared click listener sends each tapped row to its own launcher: a
 * host list for a chosen share target, the Knowmia settings activity, a browser at the feedback
 * address, or the acknowledgements dialog. It also binds a usage-data checkbox to a stored boolean
 * setting and to Crashlytics collection. An analytics session is opened in onStart and closed in
 * onStop.
 */
package com.evvalor.apps.fuse;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.hosts.HostListActivity;
import com.evvalor.apps.fuse.knowmia.KnowmiaSettingsActivity;
import com.evvalor.utilities.analytics.Analytics;

public class AppSettingsActivity extends AppCompatActivity
{
  /**
   * Key passed to FuseApplication.getSetting and setSetting for the usage-data opt-in.
   */
  public static final String SEND_USAGE_DATA = "SEND_USAGE_DATA";

  private View mAcknowledgements;
  private View mCamtasiaBtn;
  private View mSendFeedback;
  private View mSnagitBtn;
  private View mRelayBtn;

  /**
   * All five rows share this listener, which dispatches on the tapped view's id; an unmatched id
   * does nothing.
   */
  private View.OnClickListener mOnViewClick = new View.OnClickListener()
  {
    @Override
    public void onClick(View button)
    {
      switch (button.getId())
      {
        case R.id.snagit_device_layout:
          launchHostsActivity(ShareTarget.SNAGIT);
          break;
        case R.id.camtasia_device_layout:
          launchHostsActivity(ShareTarget.CAMTASIA);
          break;
        case R.id.send_feedback_layout:
          launchFeedbackActivity();
          break;
        case R.id.knowmia_account_layout:
          launchRelayServerActivity();
          break;
        case R.id.acknowledgements_layout:
          launchAcknowledgementsFragment();
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_settings);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    UIHelpers.setTextOnArrowHeader(R.id.applications_header, R.string.settings_device, this);
    UIHelpers.setTextOnArrowHeader(R.id.feedback_header, R.string.settings_feedback, this);

    mSnagitBtn = findViewById(R.id.snagit_device_layout);
    mSnagitBtn.setOnClickListener(mOnViewClick);
    mCamtasiaBtn = findViewById(R.id.camtasia_device_layout);
    mCamtasiaBtn.setOnClickListener(mOnViewClick);
    mRelayBtn = findViewById(R.id.knowmia_account_layout);
    mRelayBtn.setOnClickListener(mOnViewClick);
    mSendFeedback = findViewById(R.id.send_feedback_layout);
    mSendFeedback.setOnClickListener(mOnViewClick);
    mAcknowledgements = findViewById(R.id.acknowledgements_layout);
    mAcknowledgements.setOnClickListener(mOnViewClick);
    CheckBox sendUsageData = (CheckBox) findViewById(R.id.sendUsageDataCheckBox);
    // The stored value is applied before the change listener is attached, so restoring it does not
    // re-save the setting or toggle Crashlytics.
    sendUsageData.setChecked(FuseApplication.getSetting(FuseApplication.getApplication()
                                                                        .getApplicationContext(), SEND_USAGE_DATA));
    sendUsageData.setOnCheckedChangeListener((compoundButton, isChecked) ->
    {
      // Each toggle changes Crashlytics collection at once and also saves the choice, so both stay
      // in step.
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isChecked);
      FuseApplication.setSetting(FuseApplication.getApplication().getApplicationContext(), SEND_USAGE_DATA, isChecked);
    });
    Analytics.logEvent(Events.Settings.SETTINGS_VIEW_OPENED);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Starting the session here and stopping it in onStop limits it to the time the screen is
    // visible.
    Events.startSession(this);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    Events.stopSession(this);
  }

  /***
   * Launches the hosts activity for a specific {@link ShareTarget}.
   *
   * @param shareTarget The shareTarget to launch the app for.
   */
  private void launchHostsActivity(ShareTarget shareTarget)
  {
    Intent launchIntent = new Intent(this, HostListActivity.class);
    // The target goes under the same extra key that AppSelectorView uses when it launches the QR
    // scanner.
    launchIntent.putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", shareTarget);
    startActivity(launchIntent);
  }

  /**
   * Launches the relay server activity.
   */
  private void launchRelayServerActivity()
  {
    Intent launchIntent = new Intent(this, KnowmiaSettingsActivity.class);
    startActivity(launchIntent);
  }

  /**
   * Launches the feedback activity in a browser URL
   */
  private void launchFeedbackActivity()
  {
    String feedbackUrl = getString(R.string.settings_feedback_url);
    Intent launchWebSite = new Intent(Intent.ACTION_VIEW);
    // With ACTION_VIEW and a URI read from a string resource, the system picks the app that opens
    // the feedback page.
    launchWebSite.setData(Uri.parse(feedbackUrl));
    startActivity(launchWebSite);
  }

  /**
   * Launches the acknowledgements dialog fragment box
   */
  private void launchAcknowledgementsFragment()
  {
    final String fragTag = "settings_acknowledgements";
    DialogFragment frag = new AcknowledgementsDialogFragment();
    // The tag check keeps repeated taps from stacking a second dialog; the new fragment is built
    // every time but is only shown when none with this tag exists.
    if (getSupportFragmentManager().findFragmentByTag(fragTag) == null)
    {
      frag.show(getSupportFragmentManager(), fragTag);
    }
  }
}
