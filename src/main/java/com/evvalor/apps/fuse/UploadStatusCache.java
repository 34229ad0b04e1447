/*
 * Process-wide singleton that tracks uploads in progress, keyed by their media file location.
 * addUpload opens an entry with a start time. updateProgress records the latest progress fraction.
 * finishUpload removes the entry and returns it so the caller can read its duration and last
 * progress.
 */
package com.evvalor.apps.fuse;

import com.evvalor.apps.fuse.upload.Upload;

import java.util.HashMap;

public class UploadStatusCache {
    private HashMap<String, UploadCacheItem> mCache = new HashMap<String, UploadCacheItem>();

    private static UploadStatusCache sInstance;

    private UploadStatusCache() {

    }

    public static UploadStatusCache getInstance() {
        // Created on first use and kept for the life of the process.
        if (sInstance == null) {
            sInstance = new UploadStatusCache();
        }
        return sInstance;
    }

    public void addUpload(Upload upload) {
        // A second upload of the same file location replaces the entry, resetting start time and
        // progress.
        mCache.put(upload.media.fileLocation, new UploadCacheItem(upload));
    }

    public boolean updateProgress(Upload upload, float progress) {
        // Returns false when no entry exists, for example if the upload was never added or has
        // already finished.
        UploadCacheItem item = mCache.get(upload.media.fileLocation);
        if (item != null) {
            item.updateProgress(progress);
            return true;
        } else {
            return false;
        }
    }

    public UploadCacheItem finishUpload(Upload upload) {
        // Returns the removed entry, or null if none was tracked.
        return mCache.remove(upload.media.fileLocation);
    }

    public UploadCacheItem getStatus(Upload upload) {
        return getStatus(upload.media.fileLocation);
    }

    public UploadCacheItem getStatus(String uploadFilePath) {
        return mCache.get(uploadFilePath);
    }

    public static class UploadCacheItem {
        public final Upload upload;
        private final long mStartTime;
        private float mLastProgress;

        public UploadCacheItem(Upload upload) {
            this.upload = upload;
            // Duration is measured from here. An entry created at 1000 ms and queried with now =
            // 4500 reports 3500 ms, so the caller must pass wall-clock epoch milliseconds.
            mStartTime = System.currentTimeMillis();
        }

        public long getUploadDurationMs(long nowInEpochMilliseconds) {
            return nowInEpochMilliseconds - mStartTime;
        }

        private void updateProgress(float progress) {
            // Private, so progress changes only through the cache's updateProgress.
            mLastProgress = progress;
        }

        public float getLastProgress() {
            // Stays 0 until the first updateProgress call.
            return mLastProgress;
        }
    }
}
