package com.evvalor.apps.fuse.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.UploadStatusCache;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** This class observes the status of {@link UploadService}, so we can track
  * the UI state of uploads, even while the application restarts and so on.  Sadly,
  * it also does analytics because it observes the start and stop points of uploads. */
public class UploadStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status reads as 0 (NONE) and falls through to the log in the default branch.
        int status = intent.getIntExtra(UploadService.Status.EXTRA_STATUS, 0);
        Upload upload = intent.getParcelableExtra(UploadService.EXTRA_UPLOAD);

        switch(status){
            case UploadService.Status.STARTED:
                UploadStatusCache.getInstance().addUpload(upload);
                break;

            case UploadService.Status.FAILED:
            case UploadService.Status.COMPLETE:
            case UploadService.Status.CANCELED:
                // All three terminal statuses end tracking. A null item means the cache was not
                // tracking this upload, so no analytics event is logged.
                UploadStatusCache.UploadCacheItem item = UploadStatusCache.getInstance().finishUpload(upload);
                if (item != null) {
                    // The duration runs up to the moment this broadcast is received.
                    logUploadEvent(status, upload, item.getUploadDurationMs(System.currentTimeMillis()));
                }
                break;

            case UploadService.Status.PROGRESS:
                float progress = intent.getFloatExtra(UploadService.Status.EXTRA_PROGRESS, 0);
                UploadStatusCache.getInstance().updateProgress(upload, progress);
                break;

            default:
                XLog.x(this, "Receiving unsupported status %d", status);
                break;
        }
    }

    private void logUploadEvent(int status, Upload upload, long uploadDuration) {

        // Entries alternate between name and value.
        ArrayList<String> params = new ArrayList<String>();

        // result
        params.add("Result");
        switch (status) {
            case UploadService.Status.COMPLETE:
                params.add("Successful");
                break;

            case UploadService.Status.CANCELED:
                params.add("Canceled");
                break;

            // FAILED, the only other status that reaches here.
            default:
                params.add("Failed");
                break;
        }

        Analytics.Event event;
        Rect dimensions = upload.media.getDimensions();

        // common attributes to all share events

        // platform (e.g. Android, Windows)
        Collections.addAll(params,
                "Destination Platform", upload.host.Platform);

        // file type (e.g. image/png, video/mp4)
        Collections.addAll(params,
                "File Type", upload.media.mimeType);

        // file size in kilobytes
        long size = new File(upload.media.fileLocation).length();
        // Decimal kilobytes, truncated. Example: 1,999 bytes gives 1.
        size = size / 1000L;
        Collections.addAll(params,
                "File Size", Long.toString(size));

        // the host's first supported application
        Collections.addAll(params,
                "Product", upload.host.SupportedApplications.get(0));

        // server transfer duration
        Collections.addAll(params,
                "Transfer Duration", Long.toString(TimeUnit.MILLISECONDS.toSeconds(uploadDuration)));

        // video specific
        if (upload.media.getType() == GalleryItem.Type.VIDEO) {
            // A VIDEO type is cast to VideoGalleryItem below.
            event = Events.Transfer.TRANSFERRED_VIDEO;

            // largest dimension
            Collections.addAll(params,
                    "Largest Dimension", Integer.toString(Math.max(dimensions.width(), dimensions.height())));

            // smallest dimension
            Collections.addAll(params,
                    "Smallest Dimension", Integer.toString(Math.min(dimensions.width(), dimensions.height())));

            // duration in seconds
            long duration = TimeUnit.MILLISECONDS.toSeconds(((VideoGalleryItem)(upload.media)).duration);
            // Seconds are truncated before bucketing.
            Collections.addAll(params,
                    "Duration", Events.Transfer.getBucketForVideoDuration((int) duration));
        }
        // image specific
        else {
            // Resized means the largest side exceeds the host's maximum, and a maximum of 0 means
            // no limit. Example: a limit of 1920 with a 4000x3000 image gives yes.
            event = Events.Transfer.TRANSFERRED_IMAGE;

            // bucketed largest dimension
            Collections.addAll(params,
                    "Largest Dimension", Events.Transfer.bucketLargestDimension(dimensions));

            // image size - do we resize native or not
            Collections.addAll(params,
                    "Did Resize", Analytics.yesNo(Math.max(dimensions.width(), dimensions.height()) > upload.host.MaximumImageDimension && upload.host.MaximumImageDimension != 0));
        }

        Analytics.logEvent(event, params);
    }
}
