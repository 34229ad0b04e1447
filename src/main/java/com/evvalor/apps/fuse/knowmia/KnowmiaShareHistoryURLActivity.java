/*
 * Shows the stored share history as a list in which tapping an entry with a share URL copies that
 * URL to the clipboard. Shares are read from KnowmiaDatabase off the main thread each time the
 * screen resumes and are replaced wholesale in the adapter. While resumed, a broadcast receiver
 * listens for upload events: progress events move the progress bar of the matching visible row,
 * and every other upload event reloads the whole list.
 */
package com.evvalor.apps.fuse.knowmia;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents;
import com.evvalor.apps.fuse.FuseAuthProvider;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.utilities.Toasts;
import com.evvalor.utilities.analytics.Analytics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KnowmiaShareHistoryURLActivity extends AppCompatActivity {

    /**
     * Holds the pending database query so onDestroy can drop it before its callbacks touch a
     * destroyed screen.
     */
    private final CompositeDisposable mDisposables =
            new CompositeDisposable();
    private FastItemAdapter<KnowmiaShareItem> mFastAdapter;
    private RecyclerView mRecyclerView;
    private ClipboardManager mClipboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        setContentView(R.layout.knowmia_share_history);
        this.setTitle(getString(R.string.knowmia_history_title));

        mRecyclerView = this.findViewById(R.id.recyclerView);

        mFastAdapter = new FastItemAdapter<KnowmiaShareItem>();
        mRecyclerView.setAdapter(mFastAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);

        // Rows whose share has no URL yet ignore the tap, but the listener still returns true so
        // the click counts as handled.
        mFastAdapter.withOnClickListener(
                (v, adapter, item, position) -> {
                    if(item.mShare.shareURL != null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.knowmia_clipboard_label), item.mShare.shareURL);
                        mClipboard.setPrimaryClip(clip);
                        Toasts.show(getApplicationContext(), R.string.url_copied_to_clipboard);
                    }
                    return true;
                });

        // if there's no account, invoke authentication
        FuseAuthProvider auth = new FuseAuthProvider(getApplicationContext());
        // Without an account the settings screen is started on top of this one; the history screen
        // itself keeps loading.
        if (!auth.hasAccount())
            startActivity(new Intent(this, KnowmiaSettingsActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up shares that changed while the screen was hidden.
        loadShares();

        String[] intents = new String[]{"com.evvalor.android.cloudsdk.action.UPLOAD_CANCELED",
                "com.evvalor.android.cloudsdk.action.UPLOAD_FAILED", "com.evvalor.android.cloudsdk.action.UPLOAD_PROGRESS",
                "com.evvalor.android.cloudsdk.action.UPLOAD_SUCCEEDED", "com.evvalor.android.cloudsdk.action.UPLOAD_STARTED",
                "com.evvalor.android.cloudsdk.action.UPLOAD_FAILED_PERMANENTLY"};
        // The receiver is registered here and unregistered in onPause, so upload events are only
        // handled while the screen is in the foreground.
        CloudUploadIntents.registerListenerForUploadProgress(getApplicationContext(), mUploadBroadcastReceiver, intents);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with Events.stopSession in onStop, so each visible period forms one analytics
        // session.
        Analytics.logEvent(Events.RelayHistory.RELAYHISTORY_VIEW_OPENED);
        Events.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CloudUploadIntents.unregisterListenerForUploadProgress(this.getApplicationContext(), mUploadBroadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        Events.stopSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes the subscriptions from loadShares, so a query that finishes after
        // destruction never calls onSharesLoaded or builds a dialog.
        mDisposables.clear();
    }

    // Queries the database asynchronously and shows the shares on completion.
    private void loadShares() {

        // getShares runs on an IO thread and the result or error is delivered on the main thread,
        // where the adapter and dialogs may be touched.
        Disposable disposable = Single.fromCallable( () -> KnowmiaDatabase.database.getShares() )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( list -> {
                            onSharesLoaded(list);
                        },
                        error -> {
                            // A failed load offers only an OK button, which closes the dialog and
                            // then finishes the activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(KnowmiaShareHistoryURLActivity.this);
                            builder.setMessage(R.string.knowmia_failed_to_load_shares_message)
                                    .setTitle(R.string.knowmia_failed_to_load_shares_title);
                            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                                dialog.dismiss();
                                KnowmiaShareHistoryURLActivity.this.finish();
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                );

        mDisposables.add(disposable);
    }

    /**
     * Each share is wrapped in a new item and set replaces the adapter's whole contents, so rows
     * from an earlier load never linger; the empty layout is then toggled to match.
     */
    private void onSharesLoaded(List<KnowmiaShare>shares) {
        List<KnowmiaShareItem> shareItems = new ArrayList<>();
        for (KnowmiaShare share : shares) {
            KnowmiaShareItem item = new KnowmiaShareItem(share);
            shareItems.add(item);
        }
        mFastAdapter.set(shareItems);
        exposeProperView();
    }

    private BroadcastReceiver mUploadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null when the intent carries no upload or it can't be parsed; a null upload then
            // matches no row.
            Upload upload = getUploadFromIntent(intent);

            if ("com.evvalor.android.cloudsdk.action.UPLOAD_PROGRESS".equals(intent.getAction())) {
                Collection<KnowmiaShareItem> items = mFastAdapter.getAdapterItems();
                for (KnowmiaShareItem item : items) {
                    // Only rows currently bound to a view holder are updated; rows scrolled off
                    // screen pick up their state from the database on the next reload.
                    if (upload != null && item.mShare.id == upload._id && item.mViewHolder != null) {
                        Bundle extras = intent.getExtras();
                        float progress = extras.getFloat("CURRENT_PROGRESS");
                        // The float is scaled to a whole percent, so 0.42 becomes 42.
                        item.mViewHolder.mProgress.setProgress((int) (progress * 100));
                        item.mViewHolder.mProgress.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Start, success, failure and cancel events change a share's stored state, so the
                // list is read again from the database.
                loadShares();
            }
        }


        private Upload getUploadFromIntent(Intent intent) {
            Upload result = null;
            if (intent.hasExtra("INITIALIZED_UPLOAD")) {
                String serialized = intent.getStringExtra("INITIALIZED_UPLOAD");
                try {
                    result = Upload.deserialize(serialized);
                } catch (IOException e) {
                    // A parse failure is reported to Crashlytics and the method still returns null
                    // rather than throwing.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
            return result;
        }
    };

    void exposeProperView() {

        RelativeLayout emptyLayout =
                ( RelativeLayout ) findViewById( R.id.empty_knowmia_history_layout );

        // With no items the list is hidden and the empty layout shown; otherwise the reverse.
        if( mFastAdapter.getAdapterItems().isEmpty() ) {
            mRecyclerView.setVisibility( View.GONE );
            emptyLayout.setVisibility( View.VISIBLE );
        } else {
            mRecyclerView.setVisibility( View.VISIBLE );
            emptyLayout.setVisibility( View.GONE );
        }
    }
}
