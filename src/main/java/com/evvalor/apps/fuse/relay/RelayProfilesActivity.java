/*
 * Steps through the gallery items and profiles passed as intent extras, one item at a time, so the
 * user can give each a title, description and profile before everything is uploaded. mCurrentItem
 * is the shared cursor: updateUiForCurrentItem draws the item at that index, and storeDetails
 * replaces the item there with a relay copy holding the entered values, so storeDetails must run
 * before the index moves. On the last item the continue button enqueues the whole list through
 * UploadHelper. On mobile data with the Wi-Fi-only preference set, it enqueues first and then
 * shows a dialog. Every finishing path sends the RELAY_ITEMS_SENT local broadcast.
 */
package com.evvalor.apps.fuse.relay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.ImageGalleryItem;
import com.evvalor.apps.fuse.ImageHelpers;
import com.evvalor.apps.fuse.ImagePreviewActivity;
import com.evvalor.apps.fuse.NetworkState;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.RelayImageGalleryItem;
import com.evvalor.apps.fuse.RelaySettingsActivity;
import com.evvalor.apps.fuse.RelayUploadData;
import com.evvalor.apps.fuse.RelayUploadDataProvider;
import com.evvalor.apps.fuse.RelayVideoGalleryItem;
import com.evvalor.apps.fuse.SplittingProgressGalleryItem;
import com.evvalor.apps.fuse.ThumbnailLoadedListener;
import com.evvalor.apps.fuse.ThumbnailLoader;
import com.evvalor.apps.fuse.UploadHelper;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.hosts.Host;
import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.Device;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;
import com.evvalor.widget.playback.FullScreenVideoActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lets the user enter a title, description and profile for each gallery item
 * before the items are uploaded.
 */
public class RelayProfilesActivity
        extends AppCompatActivity {
    /**
     * Action of the local broadcast that finishActivity sends just before the activity closes.
     */
    public static final String RELAY_ITEMS_SENT_FILTER = "RELAY_ITEMS_SENT";

    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private TextView mUploadButton;

    /**
     * Index into mGalleryItems of the item on screen; it runs from 0 up to size, and equals size
     * only after the last item has been stored.
     */
    private int mCurrentItem;
    /**
     * Filled from the "GALLERY_ITEMS" extra; entries are replaced in place by storeDetails, and
     * this list is what enqueueUpload hands to UploadHelper.
     */
    private ArrayList<GalleryItem> mGalleryItems;
    private TextView mCurrentItemTextView;
    private View mProfileLayout;
    /**
     * Filled from the "PROFILES" extra; getProfileForId and the chooser fragment both read from
     * it.
     */
    private ArrayList<Profile> mProfiles;
    private EditText mProfileTextDisplay;
    /**
     * Null means no profile is chosen; verifyRequirements refuses to advance while it is null.
     */
    private Profile mSelectedProfile = null;


    /**
     * Quick way for external components to launch this activity.
     * @param c
     * @param uri will be set as the intent data
     */
    public static void launch(
            Context c,
            Uri uri) {
        c.startActivity(getLaunchIntent(c, uri));
    }


    /**
     * Used to get the intent to launch this activity.
     * The intent can be used when putting up a notification for example.
     * @param c
     * @param uri
     * @return
     */
    public static Intent getLaunchIntent(
            Context c,
            Uri uri) {
        Intent intent = new Intent(c, RelayProfilesActivity.class);
        intent.setData(uri);
        return intent;
    }


    @Override
    protected void onCreate(
            Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.relay_add_details);
        mTitleTextView = (TextView) findViewById(R.id.relayTitleText);
        mDescriptionTextView = (TextView) findViewById(R.id.relayDescriptionText);
        mUploadButton = (TextView) findViewById(R.id.relayContinueBtn);
        mCurrentItemTextView = (TextView) findViewById(R.id.relayItemCounterTextView);
        mProfileLayout = findViewById(R.id.profile_selector_layout);
        mProfileTextDisplay = (EditText) findViewById(R.id.pop_profile_selector);
        // Both listeners are field initialisers, so they already exist when onCreate runs.
        mProfileTextDisplay.setOnClickListener(mPopProfileClickListener);
        mUploadButton.setOnClickListener(mOnConnectClick);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        if (intent != null) {
            mGalleryItems = intent.getParcelableArrayListExtra("GALLERY_ITEMS");
            mProfiles = intent.getParcelableArrayListExtra("PROFILES");

            mCurrentItem = 0;

            // Must run before updateUiForCurrentItem, because it may preselect the only profile,
            // and updateUiForCurrentItem reads mProfiles to decide whether to guess a profile.
            updateProfileList(mProfiles);

            updateUiForCurrentItem();
        }
    }


    private View.OnClickListener mPopProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(
                View view) {
            showProfileChooserFragment();
        }
    };


    /**
     * The chooser is told the item type: image items pass IMAGE, and every other type is passed as
     * VIDEO.
     */
    private void showProfileChooserFragment() {
        ChooseRelayProfileFragment f = new ChooseRelayProfileFragment();
        f.setProfiles(mProfiles);
        f.setSelectedProfile(mSelectedProfile);
        f.setGalleryItemType(
                (mGalleryItems.get(mCurrentItem).getType() == GalleryItem.Type.IMAGE)
                    ? GalleryItem.Type.IMAGE
                    : GalleryItem.Type.VIDEO);

        f.show(getSupportFragmentManager(), "relay_profile_selector");
    }


    /**
     * Looks the id up in mProfiles; an id with no match gives null, which blanks the profile field
     * as if nothing were chosen.
     */
    public void setSelectedProfile(
            int profileId) {
        mSelectedProfile = getProfileForId(profileId);
        applySelectedProfileToUI();
    }


    private void clearSelectedProfile() {
        mSelectedProfile = null;
        applySelectedProfileToUI();
    }


    private void applySelectedProfileToUI() {
        if (mSelectedProfile != null) {
            mProfileTextDisplay.setText(mSelectedProfile.getName());
        } else {
            mProfileTextDisplay.setText("");
        }
    }


    /**
     * Linear search that returns the first match, so with duplicate ids the earlier profile wins;
     * returns null when nothing matches.
     */
    private Profile getProfileForId(
            int profileId) {
        for (Profile p: mProfiles) {
            if (p.getId() == profileId) {
                return p;
            }
        }

        return null;
    }


    /**
     * Shared sink for loaded thumbnails; updateUiForCurrentItem wraps it so that results for an
     * item no longer on screen are dropped.
     */
    private ThumbnailLoadedListener mThumbnailLoadedListener = new ThumbnailLoadedListener() {
        @Override
        public void thumbnailLoaded(
                Bitmap bitmap) {
            ((ImageView) findViewById(R.id.preview)).setImageBitmap(bitmap);
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        Events.startSession(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        Events.stopSession(this);
    }


    /**
     * Advances only while the index is in range and the requirements pass. With 3 items, clicks at
     * index 0 and 1 store and move on; at index 2 the item is stored, the index becomes 3 and the
     * upload path runs; later clicks do nothing because 3 < 3 is false.
     */
    private View.OnClickListener mOnConnectClick = new View.OnClickListener() {
        @Override
        public void onClick(
                View view) {
            if ((mCurrentItem < mGalleryItems.size()) &&
                    verifyRequirements()) {
                storeDetails();
                mCurrentItem++;

                if (mCurrentItem < mGalleryItems.size()) {
                    updateUiForCurrentItem();

                } else {
                    FuseApplication app = (FuseApplication) getApplicationContext().getApplicationContext();
                    ProgramPreferences prefs = app.getRelayPrefs();
                    // Mobile-data case: not on Wi-Fi, on a data network, and the Wi-Fi-only
                    // preference is set.
                    if (!NetworkState.isConnectedToWiFi(getApplicationContext()) &&
                            NetworkState.isConnectedToADataNetwork(getApplicationContext()) &&
                            prefs.getWifiOnly()) {
                        // The upload is enqueued in both branches; here the dialog only decides
                        // where the user goes afterwards.
                        enqueueUpload();
                        showDataPromptDialog();

                    } else {
                        sendUploads();
                    }
                }
            }
        }
    };


    //region Menu

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {
        // The title shows the signed-in username, falling back to the email address when the
        // username is null or empty.
        getMenuInflater().inflate(R.menu.sign_out, menu);
        FuseApplication app = (FuseApplication) getApplicationContext();
        ProgramPreferences prefs = app.getRelayPrefs();
        String signedInUser = prefs.mUsername;

        if (Strings.isNullOrEmpty(signedInUser)) {
            signedInUser = prefs.mEmailAddress;
        }

        MenuItem item = menu.findItem(R.id.action_current_user);
        //noinspection HardCodedStringLiteral
        final SpannableString s = new SpannableString(String.format(
                getString(R.string.signed_in_as),
                shortenString(signedInUser)));
        // Greys the whole title and disables the item so it reads as a label, not an action.
        s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
        item.setEnabled(false);
        item.setTitle(s);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Selecting the label is consumed and does nothing.
            case R.id.action_current_user:
                break;

            case R.id.action_sign_out:
                // Preferences are cleared and saved before navigating up to the parent activity.
                signOutUser();
                NavUtils.navigateUpFromSameTask(this);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }


    private void signOutUser() {
        FuseApplication app = (FuseApplication) getApplicationContext();
        ProgramPreferences programPreferences = app.getRelayPrefs();
        // Only the in-memory fields change here; savePreferences at the end writes them out.
        programPreferences.mAuthCode = "";
        programPreferences.mUsername = "";
        programPreferences.mEmailAddress = "";

        // The server logout task starts only for TSCID sessions; the flag is cleared afterwards so
        // the final save records it as off.
        if (programPreferences.mUsingTSCID) {
            RelayLogOut relayLogOut = new RelayLogOut(this, programPreferences.getRelayServer());
            relayLogOut.execute();
            XLog.d(this, "Loging out server:" + programPreferences.getRelayServer());
            programPreferences.mUsingTSCID = false;
        }

        programPreferences.savePreferences();
    }


    //endregion


    //region Helpers

    private void updateUiForCurrentItem() {
        GalleryItem currentItem = mGalleryItems.get(mCurrentItem);
        View playGlyph = findViewById(R.id.playGlyph);
        View spinner = findViewById(R.id.rendering_pauses_spinner);
        if (currentItem instanceof VideoGalleryItem ||
                currentItem instanceof SplittingProgressGalleryItem) {
            // Captures the index so that a thumbnail arriving late is ignored: if loading started
            // at item 0 and the user has moved to item 1, the callback sees 0 != 1 and drops the
            // bitmap.
            final int requestedItem = mCurrentItem;
            AsyncTaskPool.runTaskOnPool(AsyncTaskPool.THUMBNAIL_THREAD_POOL,
                    new ThumbnailLoader(currentItem, this, new ThumbnailLoadedListener() {
                        @Override
                        public void thumbnailLoaded(
                                Bitmap bitmap) {
                            if (requestedItem == mCurrentItem) {
                                mThumbnailLoadedListener.thumbnailLoaded(bitmap);
                            }
                        }
                    }));
            // The play glyph marks finished videos, and the spinner marks items that are still
            // splitting.
            playGlyph.setVisibility((currentItem instanceof VideoGalleryItem) ? View.VISIBLE : View.GONE);
            spinner.setVisibility((currentItem instanceof SplittingProgressGalleryItem) ? View.VISIBLE : View.GONE);
        } else {
            // Every other item is treated as an image and decoded on the calling thread. It is
            // scaled to the longer window side, so 1080x1920 gives 1920.
            ImageGalleryItem img = (ImageGalleryItem) currentItem;
            Rect bounds = Device.getWindowRect(this);
            Bitmap imgThumb = ImageHelpers.loadScaledImageInCorrectOrientation(img.fileLocation, Math.max(bounds.width(), bounds.height()));
            ((ImageView) findViewById(R.id.preview)).setImageBitmap(imgThumb);
            playGlyph.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        }

        mCurrentItemTextView.setText(String.format(
                getString(R.string.x_of_y),
                (mCurrentItem + 1),
                mGalleryItems.size()));
        // The last item gets the Send label and earlier items get Next.
        if (mCurrentItem == (mGalleryItems.size() - 1)) {
            mUploadButton.setText(R.string.send_carrot);
        } else {
            mCurrentItemTextView.setVisibility(View.VISIBLE);
            mUploadButton.setText(R.string.next_carrot);
        }

        // dateAdded is read as seconds; casting to long before multiplying avoids int overflow,
        // which would already hit at about 2.15 million seconds (2,147,483,647 / 1000).
        long dateAddedInMilliseconds = ((long) currentItem.dateAdded * 1000L);
        Date timeRecorded = new Date(dateAddedInMilliseconds);
        DateFormat dateFormater = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
        DateFormat timeFormater = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        String date = dateFormater.format(timeRecorded);
        String time = timeFormater.format(timeRecorded);
        String defaultTitle = String.format(
                getString(R.string.fuse_default_title),
                date,
                time);
        String nextTitle = defaultTitle;
        String nextDescription = "";

        // Items that storeDetails has already wrapped get back their entered title, description
        // and profile. Fresh items get a date-based default title and an empty description. When
        // there is more than one profile, they also get a guessed profile; otherwise the current
        // selection is left as it is.
        if (currentItem instanceof RelayUploadDataProvider) {
            RelayUploadDataProvider relayItem = (RelayUploadDataProvider) currentItem;
            nextTitle = currentItem.title;
            nextDescription = relayItem.getRelayUploadData().description;
            setSelectedProfile(relayItem.getRelayUploadData().profileId);

        } else if (mProfiles.size() > 1) {
            setDefaultProfileForCurrentItem();
        }

        mTitleTextView.setText(nextTitle);
        mDescriptionTextView.setText(nextDescription);
        mDescriptionTextView.requestFocus();
    }


    /**
     * Walks back from the previous index, so with items [video, image, video] at index 2 it takes
     * item 0's profile. Earlier items have already been replaced by storeDetails when reached by
     * moving forward, which is why the cast to RelayUploadDataProvider is used.
     */
    private void setDefaultProfileForCurrentItem() {
        // We'll pick the most recent of the same type of item that has been set.
        // If we can't find one, the selection is cleared.

        GalleryItem.Type currentItemType = mGalleryItems.get(mCurrentItem).getType();

        for (int i=(mCurrentItem - 1); i>=0; i--) {
            if (mGalleryItems.get(i).getType() == currentItemType) {
                RelayUploadDataProvider relayProvider = (RelayUploadDataProvider) mGalleryItems.get(i);
                setSelectedProfile(relayProvider.getRelayUploadData().profileId);
                return;
            }
        }

        clearSelectedProfile();
    }


    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent event) {
        boolean ret = true;

        // The back key goes through goBack, so it steps to the previous item instead of closing,
        // and the event is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();

        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }


    private void goBack() {
        // The current item is stored before stepping back so its edits are kept; at index 0, or
        // once the index has passed the end, the activity just finishes without storing.
        if ((mCurrentItem > 0) &&
                (mCurrentItem < mGalleryItems.size())) {
            storeDetails();
            mCurrentItem--;
            updateUiForCurrentItem();

        } else {
            finish();
        }
    }


    /**
     * Moves the cursor back by one without storing details or redrawing the screen.
     */
    public void dialogCancelled() {
        mCurrentItem--;
    }

    private void showDataPromptDialog() {
        // Both buttons end in finishActivity; the positive button opens relay settings first. The
        // upload was already enqueued before this dialog appeared.
        new AlertDialog.Builder(this)
                .setTitle(R.string.relay_mobile_data_dialog_title)
                .setMessage(R.string.relay_mobile_data_dialog_message)
                .setPositiveButton(R.string.relay_mobile_data_dialog_go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RelayProfilesActivity.this.startActivity(new Intent(RelayProfilesActivity.this.getApplicationContext(), RelaySettingsActivity.class));
                        RelayProfilesActivity.this.finishActivity();
                    }
                })
                .setNegativeButton(R.string.relay_mobile_data_dialog_wifi_only, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RelayProfilesActivity.this.finishActivity();
                    }
                }).show();
    }

    //endregion


    //region Persistence

    private void storeDetails() {
        // Builds a relay copy of the current item chosen by its runtime class. The
        // VideoGalleryItem check comes first, then the splitting item, then the image item.
        String title = mTitleTextView.getText().toString();
        String description = mDescriptionTextView.getText().toString();

        GalleryItem relayItem = null;
        if (mGalleryItems.get(mCurrentItem) instanceof VideoGalleryItem) {
            VideoGalleryItem videoItem = (VideoGalleryItem) mGalleryItems.get(mCurrentItem);
            relayItem = new RelayVideoGalleryItem(videoItem);

        } else if (mGalleryItems.get(mCurrentItem) instanceof SplittingProgressGalleryItem) {
            SplittingProgressGalleryItem splitterItem = (SplittingProgressGalleryItem) mGalleryItems.get(mCurrentItem);
            relayItem = new RelayVideoGalleryItem(splitterItem);

        } else if (mGalleryItems.get(mCurrentItem) instanceof ImageGalleryItem) {
            ImageGalleryItem imageItem = (ImageGalleryItem) mGalleryItems.get(mCurrentItem);
            relayItem = new RelayImageGalleryItem(imageItem);
        } else {
            XLog.e(this, "Unknown Gallery Type in storeDetails");
        }

        FuseApplication app = (FuseApplication) getApplicationContext();
        ProgramPreferences programPreferences = app.getRelayPrefs();
        RelayUploadData dataProvider = ((RelayUploadDataProvider) relayItem).getRelayUploadData();

        // The chosen profile is also saved as the last selected one in preferences. With no
        // selection, the copy keeps whatever profileId its constructor gave it.
        if (mSelectedProfile != null) {
            programPreferences.mLastProfileIdSelected = mSelectedProfile.getId();
            programPreferences.savePreferences();

            dataProvider.profileId = mSelectedProfile.getId();
        }

        relayItem.title = title;
        dataProvider.description = description;

        // Replacing the list entry lets updateUiForCurrentItem later see a RelayUploadDataProvider
        // and restore these values when the user comes back to this item.
        mGalleryItems.set(mCurrentItem, relayItem);
    }

    //endregion


    private boolean verifyRequirements() {
        // Checks the title before the profile. A missing profile only triggers the chooser and the
        // error dialog when the profile selector is on screen; otherwise the method returns false
        // without showing anything.
        boolean ret = false;

        String titleText = mTitleTextView.getText().toString();
        if (titleText.isEmpty()) {
            DialogFragment f = RelayDetailsErrorDialogFragment.newInstance(
                    getString(R.string.error_relay_profile_missing_title_body));
            f.show(getSupportFragmentManager(), "relay_profile_error");

        } else if (mSelectedProfile == null) {
            if (mProfileLayout.isShown()) {
                // The chooser and the error dialog are both shown at once.
                showProfileChooserFragment();
                DialogFragment f = RelayDetailsErrorDialogFragment.newInstance(
                        getString(R.string.error_relay_profile_missing_profile_body));
                f.show(getSupportFragmentManager(), "relay_profile_error");
            }

        } else {
            ret = true;
        }

        return ret;
    }


    private void sendUploads() {
        enqueueUpload();
        finishActivity();
    }

    private void finishActivity() {
        // The result is set first, then the local broadcast is sent, then the activity finishes.
        setResult(RESULT_OK);

        // Broadcast that the items have been sent
        final Intent intent = new Intent(RELAY_ITEMS_SENT_FILTER);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }

    private void enqueueUpload() {
        // Sends the whole list, including every item that storeDetails has replaced with a relay
        // copy.
        Host host = UploadHelper.getRelayHost(getApplicationContext());
        UploadHelper.startUpload(this, host, mGalleryItems);
    }


    private void updateProfileList(
            ArrayList<Profile> profiles) {
        mProfiles = profiles;
        Log.d("RelayProfilesActivity", "#profiles" + mProfiles.size());
        ArrayList<String> profilesAsStrings = new ArrayList<>();
        for (Profile p : mProfiles) {
            profilesAsStrings.add(p.getName());
        }

        // The selector is shown when there are several profiles, or when the single profile is the
        // upload-decide profile (where the user still has to choose). Any other single profile is
        // selected automatically and the selector stays hidden.
        if ((mProfiles.size() > 1) ||
                ((mProfiles.size() == 1) &&
                        (mProfiles.get(0).getId() == RelayProfileLoader.getUploadDecideProfile(this).getId()))) {
            mProfileLayout.setVisibility(View.VISIBLE);
        } else {
            //there is only one real profile, select it.
            mSelectedProfile = mProfiles.get(0);
        }
    }


    /**
     * The range check keeps this from running once the cursor has moved past the last item; types
     * other than VIDEO and IMAGE are ignored.
     */
    public void onClickPreview(
            View view) {
        if (mCurrentItem < mGalleryItems.size()) {
            Analytics.logEvent(Events.Share.START_PREVIEW);
            GalleryItem item = mGalleryItems.get(mCurrentItem);
            if (item.getType() == GalleryItem.Type.VIDEO) {
                FullScreenVideoActivity.launch(this, Uri.parse(item.fileLocation), true);
            } else if (item.getType() == GalleryItem.Type.IMAGE) {
                ImagePreviewActivity.launch(this,Uri.parse(item.fileLocation));
            }
        }
    }


    /**
     * Creating a name tag that is shortened because we don't want to use
     * any horizontal space that we don't have to.
     * @param string The string that needs to be shortened.
     * @return String cut to 16 chars followed by "..." if it was at least 16 chars long.
     */
    private String shortenString(String string) {
        // A 20-character name becomes its first 16 characters plus "...", 19 in all. A name of
        // exactly 16 characters also gets "...", and a 15-character name is returned unchanged.
        String output = string.length() >= 16 ? string.substring(0, 16) + "..." : string;
        return output;
    }

}
