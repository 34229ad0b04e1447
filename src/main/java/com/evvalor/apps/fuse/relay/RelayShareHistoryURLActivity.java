package com.evvalor.apps.fuse.relay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.RelaySettingsActivity;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.hosts.RemoteHostDatabase;
import com.evvalor.apps.fuse.hosts.RemoteHostDatabase.RelayHistoryElement;
import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.DateTimeUtilities;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.analytics.Analytics;

import java.util.ArrayList;

/**
 * <h4>This is the sharing history view window for the Relay Service. It can lists previous shares and allows the user
 * to copy their share URL to the clipboard.</h4>
 */
public class RelayShareHistoryURLActivity extends AppCompatActivity {

    /**
     * Milliseconds for each slide of the "copied" note.
     */
    private final int sExpandAnimationDuration = 400;
    /**
     * Milliseconds the "copied" note stays shown before it slides back.
     */
    private final int sShowDuration = 1500;
    private Handler handler = new Handler();

    public class RelayShareHistoryAdapter extends ArrayAdapter<RelayHistoryElement> {

        private ArrayList<RelayHistoryElement> items;
        private LayoutInflater inflater;
        private Context context;

        public RelayShareHistoryAdapter(Context context, ArrayList<RelayHistoryElement> items) {
            // Resource 0 is never used because getView inflates its own layout. The superclass
            // shares items, so the count follows removals.
            super(context, 0, items);
            this.context = context;
            this.items = items;

            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RelayHistoryElement element = items.get(position);

            // A fresh row is inflated on every call and convertView is ignored. vStore therefore
            // always points at the newest view built for the element, and every rebuilt row starts
            // closed.
            View view = inflater.inflate(R.layout.relay_share_history_element, null);

            view.setTag(element);

            TextView shareView = (TextView)view.findViewById(R.id.relay_share_url);
            shareView.setText(element.shareURL);

            TextView titleView = (TextView)view.findViewById(R.id.relay_share_title);
            titleView.setText(element.title);

            // format how old the share is
            TextView statusView = (TextView)view.findViewById(R.id.relay_status);
            // The age is computed when the row is built and only changes when the row is rebuilt.
            statusView.setText(getString(R.string.relay_added_x_ago, getAge(element.dateAdded)));


            TextView descriptionView = (TextView)view.findViewById(R.id.relay_share_description);
            // handle descriptions that are empty
            if (!Strings.isNullOrEmpty(element.description)) {
                descriptionView.setText(element.description);
            } else {
                // This runs before the toolbar is measured below, so the description it hides is
                // left out of the height used to tuck the toolbar away.
                shrinkIfNoDescription(view.findViewById(R.id.toolbar));
            }

            // get tool bar
            element.isOpen = false;
            View tbar = view.findViewById(R.id.toolbar);

            LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams)tbar.getLayoutParams();
            // measure the height and hide the tool bar below the item
            int widthSpec = View.MeasureSpec.makeMeasureSpec(mLstView.getWidth(), View.MeasureSpec.AT_MOST);
            // A height spec of 0 is UNSPECIFIED with size 0, so the toolbar reports its full
            // natural height. The width is capped at the list's current width, which is 0 before
            // the list is laid out.
            tbar.measure(widthSpec, 0);
            // A negative bottom margin equal to the toolbar's height tucks it under the item.
            // Opening animates this margin back to 0. This assignment replaces any margin set by
            // shrinkIfNoDescription.
            viewLayoutParams.bottomMargin = -tbar.getMeasuredHeight();


            // if not a TechSmith cloud upload then hide the copy, message and email buttons
            if(!element.isTechsmithCloud)
            {
                View copyButton = view.findViewById(R.id.copy_button);
                copyButton.setVisibility(View.GONE);

                View messageButton = view.findViewById(R.id.message_button);
                messageButton.setVisibility(View.GONE);

                View emailButton = view.findViewById(R.id.email_button);
                emailButton.setVisibility(View.GONE);
            }


            // keep an in memory reference to the view that we can update if we have to clear the copy
            // animation
            element.vStore = view;

            // bind the events
            View viewBtn = view.findViewById(R.id.view_button);
            viewBtn.setOnClickListener(OnViewPressed);
            viewBtn.setTag(element);

            View copyBtn = view.findViewById(R.id.copy_button);
            copyBtn.setOnClickListener(OnCopyClipboardPressed);
            copyBtn.setTag(element);

            View instantMessageBtn = view.findViewById(R.id.message_button);
            instantMessageBtn.setOnClickListener(OnInstantMessagePressed);
            instantMessageBtn.setTag(element);

            View emailBtn = view.findViewById(R.id.email_button);
            emailBtn.setOnClickListener(OnEmailPressed);
            emailBtn.setTag(element);

            View deleteLayout = view.findViewById(R.id.remove_button);
            deleteLayout.setOnClickListener(OnRemovePressed);
            deleteLayout.setTag(element);

            // set thumbnail
            ImageView imageView = (ImageView)view.findViewById(R.id.relay_share_history_thumbnail);
            RemoteHostDatabase db = RemoteHostDatabase.getInstance(context);

            // The thumbnail is read from the database each time a row is built.
            imageView.setImageBitmap(db.getRelayHistoryThumbnail(element.uploadId));

            // hide/update the video length button appropriately
            updateVideoTimeField(view, element);

            return view;
        }

        /**
         * Updates the 'video length/play' button at the bottom right of the item
         * @param convertView The parent view
         * @param element The RelayHistoryElement associated with this item
         */
        private void updateVideoTimeField(View convertView, RelayHistoryElement element)
        {
            View videoStatsLayout = convertView.findViewById(R.id.videoLengthLayout);
            // Only supported video types show the length field. Everything else hides it.
            if (ArrayHelpers.arrayContains(GalleryItem.SUPPORTED_VIDEO_TYPES, element.mimeType))
            {
                videoStatsLayout.setVisibility(View.VISIBLE);

                String duration;
                // An hour or more is built here as h:mm:ss. For example, 3,725,000 ms is 3725 s,
                // 62 min and 1 h, giving "1:02:05". Shorter durations go to formatElapsedTime.
                if (element.duration >= 3600000)
                {
                    int seconds = (int)(element.duration / 1000);
                    int minutes = seconds / 60;
                    int hours = minutes / 60;
                    duration = String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
                }
                else
                {
                    duration = DateTimeUtilities.formatElapsedTime(element.duration);
                }
                TextView videoStats = (TextView)convertView.findViewById(R.id.videoStats);
                videoStats.setText(duration);
            }
            else
            {
                videoStatsLayout.setVisibility(View.GONE);
            }
        }

        private void shrinkIfNoDescription(View toolBarView)
        {
            LinearLayout.LayoutParams mViewLayoutParams = (LinearLayout.LayoutParams)toolBarView.getLayoutParams();

            View descView = toolBarView.findViewById(R.id.relay_share_description);
            // measure the height of the description
            int widthSpec = View.MeasureSpec.makeMeasureSpec(mLstView.getWidth(), View.MeasureSpec.AT_MOST);
            descView.measure(widthSpec, 0);

            int descHeight = descView.getMeasuredHeight();
            mViewLayoutParams.bottomMargin += descHeight;
            mViewLayoutParams.height -= descHeight;
            descView.setVisibility(View.GONE);
        }

        /**
         * Friendly string for how old the item is to the user
         */
        private String getAge (long referenceTimeMillis)
        {
            String rc;
            long ageMillis = System.currentTimeMillis() - referenceTimeMillis;

            // Ages are bucketed at 1 and 2 minutes, 1 and 2 hours, 1 and 2 days, then 30 and 60
            // days. A negative age, from a date in the future, falls into the first bucket.
            if (ageMillis < 1000 * 60)
                rc = getString(R.string.less_than_one_minute);
            else if (ageMillis < 1000 * 60 * 2)
                rc = getString(R.string.one_minute);
            else if (ageMillis < 1000 * 60 * 60)
                rc = getString(R.string.minutes, ageMillis / (1000 * 60));
            else if (ageMillis < 1000 * 60 * 60 * 2)
                rc = getString(R.string.one_hour);
            else if (ageMillis < 1000 * 60 * 60 * 24)
                rc = getString(R.string.hours, ageMillis / (1000 * 60 * 60));
            else if (ageMillis < 1000 * 60 * 60 * 24 * 2)
                rc = getString(R.string.one_day);
            else if (ageMillis < 1000l * 60 * 60 * 24 * 30)
                rc = getString(R.string.days, ageMillis / (1000 * 60 * 60 * 24));
            else if (ageMillis < 1000l * 60 * 60 * 24 * 60)
                rc = getString(R.string.one_month);
            else
                rc = getString(R.string.months, ageMillis / (1000l * 60 * 60 * 24 * 30));

            return rc;
        }

        /**
         * On View button delegate
         */
        private OnClickListener OnViewPressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                RelayHistoryElement element = (RelayHistoryElement)v.getTag();

                // A missing tag or empty URL makes the button do nothing.
                if (element != null && !Strings.isNullOrEmpty(element.shareURL)) {
                    analyticsLog("View", element.isVideo());

                    Uri uri = Uri.parse(element.shareURL);

                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(launchBrowser);
                }
            }
        };

        /**
         * On Copy to clipboard button delegate
         */
        private OnClickListener OnCopyClipboardPressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                RelayHistoryElement element = (RelayHistoryElement)v.getTag();

                if (element != null && !Strings.isNullOrEmpty(element.shareURL)) {
                    analyticsLog("Copy", element.isVideo());

                    // The label is the clip's description. Only the URL is the copied text.
                    ClipData clip = ClipData.newPlainText(getString(R.string.relay_clipboard_label), element.shareURL);
                    mClipboard.setPrimaryClip(clip);

                    // show splash screen
                    View copiedView = element.vStore.findViewById(R.id.copied_button);

                    // The animation spans the width of the button holder. The same call is
                    // repeated in DissolveSplash to animate the note back.
                    com.evvalor.apps.fuse.Annotation.ExpandAnimation a = com.evvalor.apps.fuse.Annotation.ExpandAnimation.createHorizontalAnimation(copiedView, sExpandAnimationDuration, element.vStore.findViewById(R.id.button_holder).getWidth());
                    copiedView.startAnimation(a);

                    // dissolve the splash
                    new DissolveSplash(element.vStore, handler);
                }
            }
        };

        /**
         * On Email button delegate
         */
        private OnClickListener OnEmailPressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                RelayHistoryElement element = (RelayHistoryElement)v.getTag();

                if (element != null && !Strings.isNullOrEmpty(element.shareURL)) {
                    analyticsLog("Email", element.isVideo());
                    // Email and instant message log both the generic share event and their own
                    // event.
                    Analytics.logEvent(Events.RelayHistory.RELAYHISTORY_EMAIL_EV);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.relay_email_subject));
                    // The URL is written into an anchor so Html.fromHtml turns it into a link span
                    // for the text/html send.
                    String iBody = getString(R.string.relay_email_body_preface) + " <a href=\"" + element.shareURL + "\">" + element.shareURL + "</a>";
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(iBody));
                    startActivity(android.content.Intent.createChooser(intent, "Send Email"));
                }
            }
        };

        /**
         * On Instant Message button delegate
         */
        private OnClickListener OnInstantMessagePressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                RelayHistoryElement element = (RelayHistoryElement)v.getTag();

                if (element != null && !Strings.isNullOrEmpty(element.shareURL)) {
                    analyticsLog("Instant Message", element.isVideo());
                    Analytics.logEvent(Events.RelayHistory.RELAYHISTORY_INSTANT_MESSAGE_EV);

                    String body = getString(R.string.relay_instant_message_preface) + " " + element.shareURL;
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.putExtra("sms_body", body);
                    // This MIME type addresses the messaging app, and the text is passed in the
                    // sms_body extra.
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(sendIntent);
                }
            }
        };

        /**
         * On Remove button delegate
         */
        private OnClickListener OnRemovePressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                RelayHistoryElement element = (RelayHistoryElement)v.getTag();

                if (element != null) {

                    analyticsLog("Remove", element.isVideo());

                    RemoteHostDatabase db = RemoteHostDatabase.getInstance(getApplicationContext());
                    db.removeRelayHistoryShare(element.uploadId);

                    // items is the same list as mRelayHistory, so removing here also shrinks the
                    // list that onItemClick indexes by position.
                    items.remove(element);
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * Hides the 'copied url to clipboard' note again after it has been shown for a while.
         */
        class DissolveSplash implements Runnable
        {
            View view;

            DissolveSplash(View view, Handler handler) {
                this.view = view;
                // This posts to the activity's handler, which is bound to the thread that created
                // the activity.
                handler.postDelayed(this, sShowDuration);
            }

            @Override
            public void run() {
                // hide splash screen
                View copiedView = view.findViewById(R.id.copied_button);

                com.evvalor.apps.fuse.Annotation.ExpandAnimation a = com.evvalor.apps.fuse.Annotation.ExpandAnimation.createHorizontalAnimation(copiedView, sExpandAnimationDuration, view.findViewById(R.id.button_holder).getWidth());
                copiedView.startAnimation(a);
            }
        }
    }

    public class ExpandAnimation extends Animation
    {
        private int mPosition;
        private int mMarginStart;
        private int mMarginEnd;
        private boolean mIsVisibleAfter = false;
        private View mAnimatedView;
        private RelayHistoryElement mItem;
        private LinearLayout.LayoutParams mViewLayoutParams;

        /**
         * Initialize the animation
         * @param view The layout we want to animate
         * @param item Reference to the RelayHistoryElement for this item. We use this later to check if the item is open or not
         * @param duration The duration of the animation, in ms
         * @param position Position in the list we're expanding
         * @param isOpening Should we open or close the header
         */
        public ExpandAnimation(View view, RelayHistoryElement item, int duration, int position, boolean isOpening )
        {
            mItem = item;
            // isOpen takes its target value as soon as the animation is created. isAnimating makes
            // onItemClick ignore this row until the final frame or close() clears it.
            mItem.isOpen = isOpening; // we start to open or close, the moment we start to animate it
            mItem.isAnimating = true;

            mPosition = position;

            setDuration(duration);
            mAnimatedView = view;
            mViewLayoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
            // The view is made visible first because a finished close leaves the toolbar GONE.
            view.setVisibility(View.VISIBLE);

            if(isOpening)    // animating the opening of a hidden header
                setOpeningValues();
            else
                setClosingValues();
        }

        private void setOpeningValues()
        {
            mMarginStart = mViewLayoutParams.bottomMargin;
            mMarginEnd = 0;
            // mIsVisibleAfter is false when opening and true when closing. It is true exactly when
            // the toolbar is set GONE at the end.
            mIsVisibleAfter = false;
        }

        private void setClosingValues()
        {
            mMarginStart = mViewLayoutParams.bottomMargin;
            // Closing uses the laid-out height, so the toolbar ends fully tucked under the item.
            mMarginEnd = -mAnimatedView.getHeight();
            mIsVisibleAfter = true;
        }

        public boolean isGrowingOrExpanded()
        {
            return !mIsVisibleAfter;
        }

        public void close()
        {
            mViewLayoutParams.bottomMargin = mMarginEnd;
            mAnimatedView.requestLayout();
            mItem.isAnimating = false;
        }

        @Override
        public void cancel()
        {
            // super.cancel() is called only while the animation is still running. close() always
            // snaps the margin to its end value and clears isAnimating, but leaves visibility as
            // it is.
            if (mItem.isAnimating)
                super.cancel();
            close();
        };


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);

            // The margin is interpolated linearly between the two ends. For example, going from
            // -120 to 0 at a time of 0.25 gives -120 + 120 * 0.25 = -90.
            if (interpolatedTime < 1f)
            {
                mViewLayoutParams.bottomMargin = mMarginStart + (int)((mMarginEnd - mMarginStart) * interpolatedTime);
                mAnimatedView.requestLayout();
            }
            else if (mItem.isAnimating) // make sure margin is set to intended value
            {
                mViewLayoutParams.bottomMargin = mMarginEnd;
                mAnimatedView.requestLayout();

                if(mIsVisibleAfter)
                    mAnimatedView.setVisibility(View.GONE);

                mItem.isAnimating = false;
            }

            // make sure to scroll to position after sliding out the upload task's buttons
            if (isGrowingOrExpanded())
                mLstView.smoothScrollToPosition(mPosition);
        }
    }


    // Internal class vars

    ListView mLstView;
    ArrayList<RelayHistoryElement> mRelayHistory = new ArrayList<RelayHistoryElement>();
    ClipboardManager mClipboard;
    ExpandAnimation mLastAnimation;


    /**
     * Set UI to initial state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // set the layout for the activity
        setContentView(R.layout.relay_share_history);

        // set the title
        setTitle(getString(R.string.relay_history_title));

        // bind the list view
        mLstView = (ListView)findViewById(android.R.id.list);
        // The adapter keeps this list instance. invalidateView clears and refills it in place, so
        // the field must not be reassigned.
        mLstView.setAdapter(new RelayShareHistoryAdapter(this, mRelayHistory));
        mLstView.setOnItemClickListener(OnItemClicked);
        mLstView.setEmptyView(findViewById(R.id.empty_relay_history_layout));

        // if the auth code doesn't exist redirect them to the log in page
        if (!RelayHost.authCodeExists(getApplicationContext())) {
            Intent intent = new Intent(this, RelaySettingsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // Rows are rebuilt closed after resuming, so the last animation no longer describes
        // anything on screen.
        mLastAnimation = null;

        // get the relay history table and set the list view
        invalidateView();
    }

    /**
     * Analytics
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Analytics.logEvent(Events.RelayHistory.RELAYHISTORY_VIEW_OPENED);

        Events.startSession(RelayShareHistoryURLActivity.this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Events.stopSession(RelayShareHistoryURLActivity.this);
    }


    /**
     * Reload the list from the database
     */
    private void invalidateView()
    {
        // get the relay history table and set the list view
        mRelayHistory.clear();

        FuseApplication app = ((FuseApplication)getApplicationContext());

        ProgramPreferences prefs = app.getRelayPrefs();
        // History is loaded only when both server and username are set. Otherwise the list stays
        // empty and the empty view shows.
        if (!Strings.isNullOrEmpty(prefs.getRelayServer()) &&
                !Strings.isNullOrEmpty(prefs.mUsername)) {
            RemoteHostDatabase db = RemoteHostDatabase.getInstance(getApplicationContext());
            mRelayHistory.addAll(db.getRelayHistory( prefs.getRelayServer(), prefs.mUsername ));
        }

        ((BaseAdapter)mLstView.getAdapter()).notifyDataSetChanged();
    }


    /**
     * Handles interactions by the user. Toggles the action tool bar of the clicked item and closes
     * the previously opened one.
     */
    private OnItemClickListener OnItemClicked = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            RelayHistoryElement element = mRelayHistory.get(position);

            if (!element.isAnimating) {
                View toolbar = view.findViewById(R.id.toolbar);

                // animate the appearance of the share URL view
                ExpandAnimation expandAni = new ExpandAnimation(toolbar, element, 500, position, element.isOpen == false );
                toolbar.startAnimation(expandAni);

                // This is called after the new animation starts. mLastAnimation still refers to
                // the previous item until the next line.
                closePreviousItem(element);

                mLastAnimation = expandAni;
            }
        }

    };

    /**
     * Finds our previously opened item and closes it
     * @param element Current item, this function is a no-op if element is current item
     */
    private void closePreviousItem(RelayHistoryElement element) {
        // This only acts on a different item whose last animation was an opening one. Items
        // already closing are left alone.
        if (this.mLastAnimation != null &&
                element != this.mLastAnimation.mItem &&
                mLastAnimation.isGrowingOrExpanded()) // no need to perform this search and close what's already closing
        {
            if(!mLastAnimation.mItem.isAnimating) {
                // close the previous view, make sure it is visible first
                if (this.mLastAnimation.mPosition >= mLstView.getFirstVisiblePosition() && this.mLastAnimation.mPosition <= mLstView.getLastVisiblePosition()) {
                    // get the reference of the previous item
                    RelayHistoryElement prev_element = mRelayHistory.get(mLastAnimation.mPosition);
                    View prev_toolbar = prev_element.vStore.findViewById(R.id.toolbar);

                    // animate its closure
                    ExpandAnimation prev_expandAni = new ExpandAnimation(prev_toolbar, prev_element, 500, mLastAnimation.mPosition, prev_element.isOpen == false);
                    prev_toolbar.startAnimation(prev_expandAni);
                }
            } else {
                // don't let two items animate the same tab at once, make it finish or else we will
                // make the animation look choppy
                mLastAnimation.cancel();
            }
        }
    }


    private void analyticsLog(String eventName, boolean isVideo)
    {
        // Every action is logged under one share event, labelled by media kind and action name.
        Analytics.logEvent(Events.RelayHistory.RELAYHISTORY_SHARE, isVideo ? "Share Video" : "Share Image", eventName);
    }

}
