/*
 * Callbacks for one upload's lifecycle: start, progress, cancellation, and finish with any
 * exception.
 */
package com.evvalor.apps.fuse.upload;

/**
 * Listener for upload events.
 */
public interface UploadListener {
    void onStart (BaseTask task);
    void onProgress (Float... progress);
    void onCancelled ();
    void onFinish (Exception e);
}
