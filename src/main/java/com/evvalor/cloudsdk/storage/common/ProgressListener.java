package com.evvalor.cloudsdk.storage.common;

/**
 * A listener that has a pattern for upload progress.
 * 
 *
 */
public interface ProgressListener {
  /**
   * Indicates that an upload has been started.
   * @param upload The {@link Upload} that was started.
   */
  void onStart(Upload upload);
  /**
   * Indicates that an upload is in progress when used via an {@link UploadTask}
   * @param upload The {@link Upload} to show in progress
   * @param progress A value from 0 to 1.0
   */
  void onProgress(Upload upload, float progress);
  /**
   * Indicates when an upload is finished. 
   * @param upload The completed {@link Upload}
   */
  void onComplete(Upload upload);
  /**
   * Indicates that there was a failure uploading to the 
   * cloud.
   * 
   * @param upload The {@link Upload} that failed to upload.
   * @param t The Throwable that was thrown which caused the failure.
   */
  void onFailure(Upload upload, Throwable t);
}
