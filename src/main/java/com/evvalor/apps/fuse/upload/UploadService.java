/*
 * Runs media uploads in parallel and reports their life cycle to the rest of the app.
 * onStartCommand routes each intent by its action prefix to cancel one or all uploads, to stop
 * uploads after a network change, or to start a list of uploads. Each started upload gets a
 * BaseTask wrapped in a Broadcaster, stored in mCurrentUploads under the upload id and run on
 * AsyncTaskPool. Broadcaster callbacks send local status broadcasts, post failure notifications
 * and refresh one aggregate foreground notification. They also remove the finished entry, and the
 * service stops itself once the map is empty.
 */
package com.evvalor.apps.fuse.upload;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.GalleryItemFactory;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.RelaySettingsActivity;
import com.evvalor.apps.fuse.RelayVideoGalleryItem;
import com.evvalor.apps.fuse.RepeatingTimerReceiver;
import com.evvalor.apps.fuse.SplitterPendingUpload;
import com.evvalor.apps.fuse.SplittingProgressGalleryItem;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.relay.RelayApiException;
import com.evvalor.apps.fuse.relay.RelayErrorCode;
import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.Notifications;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.XLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * This Service immediately starts to parallel execution of uploads.
 */
public class UploadService extends Service {
    /** Life cycle messages that this Service may send. */
    public static class Status {
        /**
         * getIntentForStatus sends broadcasts with this action, and EXTRA_STATUS carries one of
         * the int codes below.
         */
        public static final String ACTION_STATUS = "ACTION_STATUS";
        public static final String EXTRA_STATUS = "STATUS";

        /**
         * This class never sends NONE; it equals the 0 a reader gets from getIntExtra when the
         * status extra is missing.
         */
        public static final int NONE = 0;
        public static final int STARTED = 1;
        public static final int FAILED = 2;
        public static final int PROGRESS = 3;
        public static final int COMPLETE = 4;
        public static final int CANCELED = 5;

        /** For a PROGRESS status, the amount of progress. */
        public static final String EXTRA_PROGRESS = "PROGRESS";
    }

    /** Tells an individual upload to cancel with the EXTRA_UPLOAD extra, or all uploads without it. */
    public static final String ACTION_CANCEL = "ACTION_CANCEL";

    /**
     * Tells current RelayUploads to stop because of a network change; other uploads are cancelled.
     */
    public static final String ACTION_STOP_DUE_TO_NETWORK = "ACTION_STOP_DUE_TO_NETWORK";

    /** Needs an intent extra with an Upload so we know which one to cancel. */
    public static final String EXTRA_UPLOAD = "UPLOAD_OBJECT";

    /** Needs an intent extra with a list of Upload so we know which ones to start. */
    public static final String EXTRA_UPLOADS = "UPLOAD_OBJECTS";

    /** Boolean extra - should the "cancel all" button appear. */
    public static final String EXTRA_SHOW_CANCEL_ALL = "SHOW_CANCEL_ALL";

    /** An intent extra to tell this Service what to do when the user taps the notification. */
    public static final String EXTRA_TAP_INTENT = "TAP_INTENT";

    /** Identification number for the slide panel of upload status */
    public static final int UPLOAD_NOTE_ID = 6612527;

    /** Get an intent that will tell the service to cancel a single upload. */
    public static Intent getCancelIntentForUpload(Context c, Upload u){
        Intent intent = new Intent(c, UploadService.class);
        // The id suffix keeps the prefix that onStartCommand tests, and makes each per-upload
        // intent distinct. Intent matching ignores extras, so PendingIntents for two uploads would
        // otherwise collide; id 42 gives "ACTION_CANCEL_42".
        intent.setAction(String.format("%s_%d", ACTION_CANCEL, u.getId()));
        intent.putExtra(EXTRA_UPLOAD, u);
        return intent;
    }

    /** Get an intent that will tell the service to stop all uploads. */
    public static Intent getCancelAllIntent(Context c){
        Intent intent = new Intent(c, UploadService.class);
        // With no EXTRA_UPLOAD extra, handleCancelAction cancels every task in mCurrentUploads.
        intent.setAction(ACTION_CANCEL);
        return intent;
    }

    public static Intent getStopUploadsDueToNetworkChangeIntent(Context c){
        Intent intent = new Intent(c, UploadService.class);
        intent.setAction(ACTION_STOP_DUE_TO_NETWORK);
        return intent;
    }

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Broadcaster> mCurrentUploads = new HashMap<Integer, Broadcaster>();
    private NotificationCompat.Builder mNoteBuilder;
    /**
     * Counts uploads started over the service's life and drops by one only when a single upload is
     * cancelled. It is the denominator of the aggregate progress, so it is not reduced when
     * uploads finish.
     */
    private int mTotalQueued = 0;
    private SafeBitmapFactory mBitmapFactory;

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(mBitmapFactory == null){
            // Created once per service instance with a budget of one eighth of the maximum heap,
            // and shared by every UploadTask.
            mBitmapFactory = new SafeBitmapFactory(Runtime.getRuntime().maxMemory() / 8);
        }

        // A prefix match, so both the cancel-all action and the per-upload "ACTION_CANCEL_<id>"
        // actions reach the cancel handler; any other action starts uploads.
        if(Strings.safeStartsWith(intent.getAction(), ACTION_CANCEL)){
            handleCancelAction(intent);
        }else if(Strings.safeStartsWith(intent.getAction(), ACTION_STOP_DUE_TO_NETWORK)){
            handleStopDueToNetworkAction();
        }else{
            handleUploadAction(intent);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    private void handleCancelAction(Intent intent){
        Upload upload = intent.getParcelableExtra(EXTRA_UPLOAD);

        if (upload != null){
            XLog.x(this, "Received %s request to cancel upload '%d'", intent.getAction(), upload.getId());

            // The entry stays in mCurrentUploads here; removing it is left to the Broadcaster's
            // finish or cancel callbacks.
            Broadcaster broadcast = mCurrentUploads.get(upload.getId());
            BaseTask task = broadcast != null ? broadcast.mTask : null;

            if (task != null) {
                task.cancel(true);
                // Decrements only when a running task was found, so the progress denominator
                // shrinks only for uploads that were really queued.
                mTotalQueued--;
            }



        }else{
            XLog.x(this, "Received %s request to cancel all uploads", intent.getAction());

            // Stop all the things
            for (Broadcaster broadcast : mCurrentUploads.values()){
                // Unlike the single cancel, this does not adjust mTotalQueued.
                broadcast.mTask.cancel(true);
            }
        }
    }

    private void handleStopDueToNetworkAction(){
        for (Broadcaster broadcaster : mCurrentUploads.values()){
            // Relay tasks are asked to stop rather than being cancelled; every other task is
            // cancelled outright.
            if (broadcaster.mTask instanceof RelayUploadTask){
                RelayUploadTask task = (RelayUploadTask)broadcaster.mTask;
                task.stopUploadingDueToNetworkChange();
            }else{
                broadcaster.mTask.cancel(true);
            }
        }

        // Because the map is emptied at once, any later callback removes nothing, finds the map
        // empty and stops the service.
        mCurrentUploads.clear();
    }

    private void handleUploadAction(Intent intent){
        List<Upload> uploads = intent.getParcelableArrayListExtra(EXTRA_UPLOADS);

        // size() is re-read on each pass, so uploads appended inside the loop for finished splits
        // are handled in this same loop.
        for(int i = 0; i < uploads.size(); i++){
            Upload u = uploads.get(i);

            // Media from the video splitter is uploaded only after the split output exists. Until
            // then the upload is parked with SplitterPendingUpload.
            if(u.media instanceof SplittingProgressGalleryItem || (u.media instanceof RelayVideoGalleryItem && ((RelayVideoGalleryItem)u.media).fromSplitter)){
                GalleryItem split = splitVideoComplete(u.media);
                if(split == null){
                    Intent pendingUpload = new Intent(getApplicationContext(), UploadService.class);
                    pendingUpload.putExtra(EXTRA_UPLOAD, u);
                    SplitterPendingUpload.addPendingUpload(pendingUpload);
                }else{
                    //queue an upload for the finished split media
                    uploads.add(new Upload(split, u.host, u.authToken));
                }
            }else if(!this.contentExists(u)){
                // A missing source file gets a failure notification under the upload's id, and no
                // task is created.
                NotificationCompat.Builder b = this.getNoteForFileProblem(this, u, this.getString(R.string.sending_file_deleted));
                Notifications.Notify(this, u.getId(), b.build());
            }else{
                performUpload(u);
            }
        }

        // mTotalQueued spans all commands, so an earlier batch can keep the service in the
        // foreground. Example: a first command whose only upload is still being split leaves the
        // count at 0 and the map empty, so the service stops.
        if (mTotalQueued > 0) {
            startForegroundWithAggregateNotification(intent);
        } else if (mCurrentUploads.isEmpty()) {
            stopSelf();
        }
    }

    private void performUpload(Upload upload){
        BaseTask task;

        // Duplicates are rejected for every host while an earlier attempt is still in the map.
        if(mCurrentUploads.containsKey(upload.getId())){
            // Duplicates are rejected for every host while an earlier attempt is still in the map.
            Log.d("upload service", "Tried to requeue an upload that is already uploading");
            return;
        }

        // Hosts that list "relay" get a RelayUploadTask and the repeating alarm.
        // removeTaskAndShutDownIfNecessary asks the receiver to disable that alarm when the map
        // empties.
        if(upload.host.SupportedApplications.contains("relay")) {
            task = new RelayUploadTask(UploadService.this, upload);
            RepeatingTimerReceiver.turnOnAlarm(this);
        }else{
            task = new UploadTask(UploadService.this, mBitmapFactory, upload);
        }

        // The constructor registers the Broadcaster as the task's listener, which has to happen
        // before runTask so no callback is missed.
        Broadcaster broadcaster = new Broadcaster(UploadService.this, task);
        mCurrentUploads.put(task.getUpload().getId(), broadcaster);
        mTotalQueued++;

        AsyncTaskPool.runTask(task);
    }

    private void startForegroundWithAggregateNotification(Intent intent) {
        // A new builder is made on each upload command, starting from "0 of N".
        // updateNotificationProgress reuses mNoteBuilder, so it relies on this method having run.
        mNoteBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.sending_title))
                .setContentText(getString(R.string.sending_number_complete, 0, mTotalQueued))
                .setSmallIcon(R.drawable.ic_launcher);

        // Without the extra, the cancel-all button is shown.
        if(intent.getBooleanExtra(EXTRA_SHOW_CANCEL_ALL, true)){
            PendingIntent cancel = PendingIntent.getService(this, 0, getCancelAllIntent(this), 0);
            mNoteBuilder.addAction(android.R.drawable.ic_delete, getString(R.string.button_cancel_all), cancel);
        }

        if (intent.hasExtra(EXTRA_TAP_INTENT)) {
            PendingIntent tapIntent = intent.getParcelableExtra(EXTRA_TAP_INTENT);
            mNoteBuilder.setContentIntent(tapIntent);
        }
        else {
            // Without a tap intent, an empty Intent is used as the content intent.
            mNoteBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        }

        // Progress updates post under the same UPLOAD_NOTE_ID, so they replace this notification
        // instead of adding new ones.
        startForeground(UPLOAD_NOTE_ID, mNoteBuilder.build());
    }

    private boolean contentExists(Upload u){
        // Only the local file path is checked; nothing looks at MediaStore here.
        File file = new File(u.media.fileLocation);
        return file.exists();
    }

    private boolean sameRootFile(String source, String dest){
        // Each path is cut from its last '/', inclusive, or from index 0 when there is no slash.
        // Example: "/a/b/clip.mp4" and "/x/clip.mp4" both give "/clip.mp4", which matches.
        int divide = Math.max(0, source.lastIndexOf('/'));
        int divideD = Math.max(0, dest.lastIndexOf('/'));

        return source.substring(divide).contains(dest.substring(divideD));
    }

    private GalleryItem splitVideoComplete(GalleryItem item){
        // Returns null when the item carries no split output path, when MediaStore has no row for
        // it, or when the row's file name differs.
        String guessNewVideo = null;

        //begin the ridiculous logic to get both cases
        if(item instanceof RelayVideoGalleryItem){
            guessNewVideo = ((RelayVideoGalleryItem)item).splitFinalFile;
        }else if(item instanceof SplittingProgressGalleryItem){
            guessNewVideo = ((SplittingProgressGalleryItem)item).splitFinalFile;
        }

        if(guessNewVideo == null){
            return null;
        }

        //begin the query
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = {guessNewVideo};

        // Looks up the MediaStore video whose DATA column equals the expected split path.
        Cursor videoListCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VideoGalleryItem.getCursorProjection(), selection, selectionArgs, null);

        GalleryItem result = null;

        if(videoListCursor != null){
            // Only the first matching row is used.
            if(videoListCursor.moveToFirst()){
                GalleryItem splitVideo = GalleryItemFactory.itemFromCursor(videoListCursor);

                //error check
                if(!sameRootFile(splitVideo.fileLocation, guessNewVideo)){
                    result = null;
                }else if(item instanceof RelayVideoGalleryItem && splitVideo instanceof VideoGalleryItem){
                    result = new RelayVideoGalleryItem((RelayVideoGalleryItem)item, (VideoGalleryItem)splitVideo);
                }else{
                    result = splitVideo;
                }
            }

            // The cursor is closed whether or not a row was found.
            videoListCursor.close();
        }

        return result;
    }


    private NotificationCompat.Builder getNoteForFileProblem(Context context, Upload u, String fileProblem){
        NotificationCompat.Builder stateNote = new NotificationCompat.Builder(context);

        // Tapping opens an empty Intent, and auto-cancel clears the notification on tap.
        stateNote.setContentTitle(context.getString(R.string.sending_failed))
                 .setSmallIcon(R.drawable.ic_launcher)
                 .setAutoCancel(true)
                 .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
                 .setStyle(new NotificationCompat.BigTextStyle().bigText(fileProblem))
                 .setTicker(fileProblem);

        return stateNote;
    }

    private NotificationCompat.Builder getNoteForWifiOnlyProblem(Context context, Upload u, String wifiProblem){
        NotificationCompat.Builder stateNote = new NotificationCompat.Builder(context);

        // Tapping this paused notice opens RelaySettingsActivity.
        stateNote.setContentTitle(context.getString(R.string.sending_paused))
                 .setSmallIcon(R.drawable.ic_launcher)
                 .setAutoCancel(true)
                 .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(getApplicationContext(), RelaySettingsActivity.class), 0))
                 .setStyle(new NotificationCompat.BigTextStyle().bigText(wifiProblem))
                 .setTicker(wifiProblem);

        return stateNote;
    }

    private NotificationCompat.Builder getNoteForNetworkFailure(Context context, String hostName, Exception exception){
        NotificationCompat.Builder howDidItFail = new NotificationCompat.Builder(context);

        String noteMessage = context.getString(R.string.sending_failed_network, hostName);

        // A relay server-offline error replaces the generic message that names the host.
        if(exception instanceof RelayApiException && ((RelayApiException)exception).getErrorCode() == RelayErrorCode.RelayServerOffline){
            noteMessage = context.getString(R.string.relay_error_server_moved);
        }

        // Tapping opens the system Wi-Fi settings.
        howDidItFail.setContentTitle(context.getString(R.string.sending_failed))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_WIFI_SETTINGS), 0))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(noteMessage))
                .setTicker(noteMessage);

        return howDidItFail;
    }

    private void removeTaskAndShutDownIfNecessary(Upload upload) {
        // Removing a missing id is harmless, and the shutdown check runs anyway.
        mCurrentUploads.remove(upload.getId());
        if (mCurrentUploads.size() == 0) {
            // shut it all down
            XLog.x(this, "Shutting down the service - nothing left to do");

            new RepeatingTimerReceiver().disableAlarmIfFinished(this);

            // stopForeground(true) also removes the aggregate progress notification.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * One listener per task. It converts task callbacks into local status broadcasts and
     * notifications, and owns removing its entry from mCurrentUploads.
     */
    private class Broadcaster implements UploadListener {
        private LocalBroadcastManager mBroadcaster;
        private Context mContext;

        private BaseTask mTask;
        private Upload mUpload;

        public Broadcaster(Context context, BaseTask task) {
            mBroadcaster = LocalBroadcastManager.getInstance(context);
            mTask = task;
            mTask.addListener(this);
            mUpload = mTask.getUpload();
            mContext = context;
        }

        public void onFinish(Exception e){
            // A null exception means the upload succeeded.
            if (e == null) {
                mBroadcaster.sendBroadcast(getIntentForStatus(Status.COMPLETE, mUpload));
            } else {
                NotificationCompat.Builder noteBuilder;
                // Wi-Fi-only and too-large notices are keyed by upload id. Network failures are
                // keyed by the host's hashCode, so failures to one host share a single
                // notification.
                if(e instanceof UploadDeniedOverWifiException){
                    noteBuilder = getNoteForWifiOnlyProblem(mContext, mUpload, getString(R.string.sending_paused_wifi_only));
                    Notifications.Notify(mContext, mUpload.getId(), noteBuilder.build());
                }else if(e instanceof FileTooLargeException){
                    noteBuilder = getNoteForFileProblem(mContext, mUpload, getString(R.string.sending_failed_too_large));
                    Notifications.Notify(mContext, mUpload.getId(), noteBuilder.build());
                }else{
                    noteBuilder = getNoteForNetworkFailure(mContext, mUpload.host.FriendlyName, e);
                    Notifications.Notify(mContext, mUpload.host.hashCode(), noteBuilder.build());
                }

                mBroadcaster.sendBroadcast(getIntentForStatus(Status.FAILED, mUpload));
            }

            // The status broadcast is sent before the entry is removed and the service may stop.
            removeTaskAndShutDownIfNecessary(mUpload);
        }

        public void onCancelled() {
            // alert the system to the cancellation
            mBroadcaster.sendBroadcast(getIntentForStatus(Status.CANCELED, mUpload));

            removeTaskAndShutDownIfNecessary(mUpload);
        }

        public void onStart(BaseTask task){
            // With our first notification, cancel any prior failure notifications.
            // So like, if this is the 2nd+ attempt to upload, clear their phone.
            Notifications.Cancel(mContext, mUpload.getId());
            mBroadcaster.sendBroadcast(getIntentForStatus(Status.STARTED, mUpload));
        }

        public void onProgress(Float... progress){

            updateNotificationProgress();

            Intent intent = getIntentForStatus(Status.PROGRESS, mUpload);
            // Only the first progress value is forwarded.
            intent.putExtra(Status.EXTRA_PROGRESS, progress[0]);
            mBroadcaster.sendBroadcast(intent);
        }

        private void updateNotificationProgress(){
            // Uploads that have left the map count as whole units. Example: 5 queued, 2 still
            // running at 0.5 each: finished 3, total 3 + 0.5 + 0.5 = 4. With a max_progress of
            // 100, that gives setProgress(500, 400) and "3 of 5".
            int uploadsFinished = mTotalQueued - mCurrentUploads.size();

            //compute the total progress from all the uploads
            float totalProgress = uploadsFinished;

            for (Broadcaster broadcast : mCurrentUploads.values()) {
                totalProgress += broadcast.mTask.getCurrentProgress();
            }

            int maxProgress = getResources().getInteger(R.integer.max_progress);
            mNoteBuilder.setProgress(mTotalQueued * maxProgress, (int)(totalProgress * maxProgress), false);
            mNoteBuilder.setContentText(getString(R.string.sending_number_complete, uploadsFinished, mTotalQueued));

            // Update the notification with the new progress.
            Notifications.Notify(mContext, UPLOAD_NOTE_ID, mNoteBuilder.build());
        }
    }


    /**
     * Create a new Intent that we call back to when we want to alert the
     *  system to the current status.
     */
    private Intent getIntentForStatus(int status, Upload upload) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process see
        // these statuses.
        Intent broadcastIntent = new Intent(Status.ACTION_STATUS);
        broadcastIntent.putExtra(Status.EXTRA_STATUS, status);
        broadcastIntent.putExtra(UploadService.EXTRA_UPLOAD, upload);
        return broadcastIntent;
    }
}
