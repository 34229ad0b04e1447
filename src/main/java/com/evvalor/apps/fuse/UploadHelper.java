package com.evvalor.apps.fuse;

import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents;
import com.evvalor.apps.fuse.hosts.Host;
import com.evvalor.apps.fuse.hosts.Location;
import com.evvalor.apps.fuse.hosts.RemoteHostDatabase;
import com.evvalor.apps.fuse.knowmia.KnowmiaShare;
import com.evvalor.apps.fuse.knowmia.KnowmiaShareUploadDependency;
import com.evvalor.apps.fuse.relay.ProgramPreferences;
import com.evvalor.apps.fuse.upload.AuthToken;
import com.evvalor.apps.fuse.upload.UploadService;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.v6.NewFileRequest;
import com.evvalor.utilities.Lists;
import com.evvalor.utilities.XLog;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that start or retry a cloud upload for a KnowmiaShare by sending work to a
 * WakefulIntentService, and that send gallery items to a desktop app or relay host through
 * upload/UploadService.
 */
public class UploadHelper {
    public static CompositeDisposable UploadDisposable = new CompositeDisposable();
    public static void retry(Context ctx, Upload upload,
                                         KnowmiaShare knowmiaShare) {

        // A retry sends the same single-item DEPENDENCIES list as startUpload, so the service gets
        // the share dependency again for the retried upload.
        Intent retryIntent = CloudUploadIntents.getRetryUploadIntent(ctx, new AccountAuthFactory(), upload);
        retryIntent.putExtra("DEPENDENCIES", Lists.newArrayList(new KnowmiaShareUploadDependency(knowmiaShare)));
        WakefulIntentService.sendWakefulWork(ctx, retryIntent);

    }

    public static boolean startUpload(Context ctx, AuthProvider authProvider, KnowmiaShare knowmiaShare, String multiplexingHint) {
        // Storage id is always null here.
        Upload upload = startNewUpload(authProvider, knowmiaShare.fileLocation, null, multiplexingHint);
        if (upload == null) {
            return false;
        }
        // The share id is narrowed to int for the upload id, so values outside int range wrap.
        upload._id = (int)knowmiaShare.id;
        knowmiaShare.upload = upload;

        KnowmiaShareUploadDependency uploadDep = new KnowmiaShareUploadDependency(knowmiaShare);

        Intent intent = CloudUploadIntents.getFinishUploadIntent(ctx, new AccountAuthFactory(), upload);
        intent.putExtra("DEPENDENCIES", Lists.newArrayList(uploadDep));
        WakefulIntentService.sendWakefulWork(ctx, intent);
        return true;
    }

    /**
     * Returns null if initiating the file request throws; the exception is recorded and logged. On
     * success, only guid and localPath are set.
     */
    private static Upload startNewUpload(
            final AuthProvider authProvider, String filePath, String storageId, String multiplexingHint) {
        final Upload upload = new Upload();
        File video = new File(filePath);
        try {
            upload.guid = new NewFileRequest().initiateUpload(
                    authProvider, video.getName(), storageId, multiplexingHint).fileId;
            upload.localPath = video.getPath();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e(UploadHelper.class, e, "New file request failed");
            return null;
        }
        return upload;
    }

    /**
     * Sends each item to the host's connected location through upload/UploadService; a host that
     * lists "relay" among its applications gets relay uploads.
     */
    public static void startUpload(Context ctx, Host host, List<GalleryItem> items) {
        ArrayList<com.evvalor.apps.fuse.upload.Upload> uploads = new ArrayList<>();
        for (GalleryItem item : items) {
            AuthToken token = new AuthToken(host.getConnectedLocation().codeId, AuthToken.APP_SECRET);
            uploads.add(new com.evvalor.apps.fuse.upload.Upload(item, host, token));
        }
        ctx.startService(new Intent(ctx, UploadService.class).putParcelableArrayListExtra(UploadService.EXTRA_UPLOADS, uploads));
    }

    /**
     * The relay server of the relay settings as a host that takes relay uploads.
     */
    public static Host getRelayHost(Context ctx) {
        ProgramPreferences prefs = ((FuseApplication) ctx.getApplicationContext()).getRelayPrefs();
        Host host = new Host();
        host.HostName = prefs.getRelayServer();
        host.SupportedApplications = Lists.newArrayList(TargetApp.RELAY);
        host.setConnectedLocation(new Location(prefs.getRelayServer(), "", null, null));
        return host;
    }

    /**
     * Starts again the relay uploads that were paused (kept in RemoteHostDatabase).
     */
    public static void resumeRelayUploads(Context ctx) {
        ArrayList<GalleryItem> items = RemoteHostDatabase.getInstance(ctx).getGalleryItemsForPausedRelayUploads();
        if (!items.isEmpty()) {
            startUpload(ctx, getRelayHost(ctx), items);
        }
    }

    /**
     * Stops the running relay uploads, keeping them to be resumed, as on losing the network.
     */
    public static void stopRelayUploads(Context ctx) {
        ctx.startService(UploadService.getStopUploadsDueToNetworkChangeIntent(ctx));
    }
}
