/*
 * Sets up process-wide state at launch and keeps a static handle to itself for code that has no
 * Context. onCreate picks the cloud server type, opens KnowmiaDatabase, ensures a device id,
 * resumes video splits with the same handlers the getters return, creates the notification channel
 * and registers receivers for upload status from both upload paths. Lifecycle callbacks record the
 * most recently resumed activity. restartUploadsInProgress reads KnowmiaDatabase.database, so it
 * depends on onCreate having run first.
 */
package com.evvalor.apps.fuse;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents;
import com.evvalor.apps.fuse.knowmia.KnowmiaDatabase;
import com.evvalor.apps.fuse.knowmia.KnowmiaShare;
import com.evvalor.apps.fuse.knowmia.ProgramPreferences;
import com.evvalor.apps.fuse.upload.UploadService;
import com.evvalor.apps.fuse.upload.UploadStatusReceiver;
import com.evvalor.apps.fuse.video.OnVideoSplitCompleteHandler;
import com.evvalor.apps.fuse.video.OnVideoSplitErrorHandler;
import com.evvalor.apps.fuse.video.SplitCompleteHandler;
import com.evvalor.apps.fuse.video.SplitErrorHandler;
import com.evvalor.apps.fuse.video.VideoSplitterResumer;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.SharedPreferencesHelper;
import com.evvalor.utilities.Strings;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class FuseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Name of the SharedPreferences store behind getSetting and setSetting.
     */
    public static final String APP_PREFERENCES = "APP_PREFERENCES";
    public static final String SCREENSHOT_DIRECTORY = "Screenshots";
    /**
     * The gallery loader passes this name as its filter when building its media selection.
     */
    public static final String APP_DIRECTORY = "TechsmithFuse";
    ProgramPreferences mProgramPreferences;
    private com.evvalor.apps.fuse.relay.ProgramPreferences mRelayPreferences;

    /**
     * Notifications posted on API 26 and above must use this id, the one createNotificationChannel
     * registers.
     */
    public static final String MAIN_NOTIFICATION_CHANNEL_ID = "com.evvalor.apps.fuse.MainNotificationChannel";



    /**
     * Returns null until onCreate has run, since sInstance is only set there.
     */
    public static FuseApplication getApplication() {
        return FuseApplication.sInstance;
    }

    public static final AsyncTaskPool PauseTaskPool = new AsyncTaskPool(1);

    private static FuseApplication sInstance;
    /**
     * These same instances go to VideoSplitterResumer and are returned by the getters below, so
     * callers reach the objects that resumed splits report to.
     */
    private SplitCompleteHandler mSplitCompleteHandler = new SplitCompleteHandler();
    private SplitErrorHandler mSplitErrorHandler = new SplitErrorHandler();

    public OnVideoSplitCompleteHandler getVideoSplitCompleteHandler() {
        return mSplitCompleteHandler;
    }
    public OnVideoSplitErrorHandler getVideoSplitErrorHandler()
    {
        return mSplitErrorHandler;
    }

    /**
     * Makes restartUploadsInProgress do its work at most once per process, however many times it
     * is called.
     */
    private boolean mUploadsRestarted = false;

    public void restartUploadsInProgress() {
        if (!mUploadsRestarted) {
            mUploadsRestarted = true;
            // A share with no upload, or whose upload has any status other than 0, is left alone;
            // each status-0 upload is handed to UploadHelper.retry together with its share.
            for (KnowmiaShare share : KnowmiaDatabase.database.getShares()) {
                Upload upload = share.upload;
                if (upload != null) {
                    // Status 0: upload was still in progress
                    if (upload.status == 0) {
                        UploadHelper.retry(getApplicationContext(), upload, share);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getApplication already returns this instance to any code the later steps
        // reach.
        sInstance = this;
        // The cloud service's hosts follow the server type stored in cloudsdk's preferences (LIVE
        // when none is stored).
        String serverType = getSharedPreferences(TSCServerInfo.PREFERENCE_STORE, MODE_PRIVATE)
                .getString(TSCServerInfo.SERVER_TYPE_PREFERENCE, null);
        // The stored name must match a ServerType constant exactly, because valueOf throws
        // IllegalArgumentException otherwise and onCreate would not finish.
        if (serverType != null) {
            TSCServerInfo.setServerType(TSCServerInfo.ServerType.valueOf(serverType));
        }
        // The static database must exist before restartUploadsInProgress or any other code reads
        // KnowmiaDatabase.database.
        KnowmiaDatabase.database = new KnowmiaDatabase(this);
        // Ensure a device id exists.
        InitializeRelayPrefs();

        registerActivityLifecycleCallbacks(this);

        // Passes the application's own split handlers and PauseTaskPool, so whatever the resumer
        // restarts reports through the objects the getters return.
        VideoSplitterResumer.resume(getApplicationContext(), mSplitCompleteHandler, mSplitErrorHandler, PauseTaskPool);

        createNotificationChannel(getApplicationContext());


        // The six cloudsdk upload actions UploadBroadcastReceiver listens for; an action left out
        // here never reaches it.
        String[] intentFilters = {
                "com.evvalor.android.cloudsdk.action.UPLOAD_CANCELED",
                "com.evvalor.android.cloudsdk.action.UPLOAD_FAILED",
                "com.evvalor.android.cloudsdk.action.UPLOAD_PROGRESS",
                "com.evvalor.android.cloudsdk.action.UPLOAD_SUCCEEDED",
                "com.evvalor.android.cloudsdk.action.UPLOAD_STARTED",
                "com.evvalor.android.cloudsdk.action.UPLOAD_FAILED_PERMANENTLY"
        };

        // Both receivers stay registered for the life of the process; nothing unregisters them.
        CloudUploadIntents.registerListenerForUploadProgress(this, new UploadBroadcastReceiver(), intentFilters);
        // The relay-era uploads (upload/UploadService) report their status in local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(new UploadStatusReceiver(),
                new IntentFilter(UploadService.Status.ACTION_STATUS));
    }

    /**
     * Weak so it never keeps a finished activity alive; it is null before the first resume, and
     * get() can return null once the activity is collected.
     */
    private static WeakReference<Activity> sMostRecentActivity;

    public static WeakReference<Activity> getMostRecentActivity() {
        return sMostRecentActivity;
    }

    /**
     * Returns false when the setting has never been stored.
     */
    public static boolean getSetting(Context context, String settingName) {
        return SharedPreferencesHelper.getBoolean(context, FuseApplication.APP_PREFERENCES, settingName, false);
    }

    public static void setSetting(Context context, String settingName, boolean settingValue) {
        SharedPreferencesHelper.setBoolean(context, FuseApplication.APP_PREFERENCES, settingName, settingValue);
    }

    private void InitializeRelayPrefs() {
        // Ensure a device id exists.
        mProgramPreferences = new ProgramPreferences(this);
        // Only a missing or empty id is replaced, so an id once saved stays the same across
        // launches.
        if (Strings.isNullOrEmpty(mProgramPreferences.mDeviceId)) {
            mProgramPreferences.mDeviceId = UUID.randomUUID().toString();
            mProgramPreferences.savePreferences();
        }
    }

    public ProgramPreferences getPrefs() {
        return mProgramPreferences;
    }

    /**
     * The relay path's own settings, in their own store; made on first use.
     */
    public com.evvalor.apps.fuse.relay.ProgramPreferences getRelayPrefs() {
        if (mRelayPreferences == null) {
            mRelayPreferences = new com.evvalor.apps.fuse.relay.ProgramPreferences(this);
        }
        return mRelayPreferences;
    }


    /**
     * Running this on every launch is harmless: creating a channel whose id already exists does
     * not change its importance.
     */
    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.main_notification_channel_name);
            String description = context.getString(R.string.main_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(MAIN_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only resume updates the reference, so it can still point at a paused or destroyed
        // activity until another one resumes.
        sMostRecentActivity = new WeakReference<>(activity);
    }

    /**
     * The remaining callbacks exist only to satisfy ActivityLifecycleCallbacks and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
