/*
 * Turns an upload task's progress callbacks into in-app broadcasts and holds a partial wake lock
 * while the upload runs. The constructor registers this proxy as a listener on the task and then
 * acquires the lock. onStart and onProgress broadcast started and progress intents. onComplete and
 * onFailure first release the lock and then broadcast success, cancellation or failure. Each
 * intent carries the serialized upload whenever one is passed in.
 */
package com.evvalor.android.cloudsdk.storage.common;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Throwables;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.storage.common.SimpleProgressListener;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.common.UploadTask;

import java.util.concurrent.CancellationException;

/**
 * Wraps up application concern for any type of upload.
 */
public class UploadProxy extends SimpleProgressListener {
   /**
    * Used to reach the power service and to get the LocalBroadcastManager that every callback
    * sends through.
    */
   private Context mContext;
   /**
    * Acquired in the constructor and released only by onComplete or onFailure, so a task that
    * reports neither leaves it held.
    */
   private WakeLock mWakeLock;

   public UploadProxy(final Context context, final Upload upload, final UploadTask task) {
      mContext = context;
      task.addListener(this);
      mWakeLock = acquireWakeLock();
   }

   private WakeLock acquireWakeLock() {
      Logging.emit(UploadProxy.this, "Acquiring WakeLock");

      final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
      // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off; acquire() without a
      // timeout holds the lock until release is called.
      final WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockForUpload");
      wakeLock.acquire();
      return wakeLock;
   }

   /**
    * Called from both terminal callbacks, onComplete and onFailure.
    */
   private void releaseWakeLock(final WakeLock wakeLock) {
      Logging.emit(UploadProxy.this, "Releasing WakeLock");

      if (mWakeLock != null) {
         wakeLock.release();
      }
   }

   @Override
   public void onStart(final Upload initializedUpload) {
      final Intent intent = new Intent();
      intent.setAction("com.evvalor.android.cloudsdk.action.UPLOAD_STARTED");
      if (initializedUpload != null) {
         // Receivers rebuild the upload from this serialized form; a null upload gives an intent
         // with no upload extra.
         intent.putExtra("INITIALIZED_UPLOAD", initializedUpload.serialize());
      }
      // A local broadcast reaches only receivers registered in this app's process.
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
   }

   @Override
   public void onProgress(final Upload initializedUpload, final float progress) {
      final Intent intent = new Intent();
      intent.setAction("com.evvalor.android.cloudsdk.action.UPLOAD_PROGRESS");
      if (initializedUpload != null) {
         intent.putExtra("INITIALIZED_UPLOAD", initializedUpload.serialize());
      }
      // The progress float is forwarded unchanged as its own extra.
      intent.putExtra("CURRENT_PROGRESS", progress);
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
   }

   @Override
   public void onComplete(final Upload initializedUpload) {
      // The lock is released before the broadcast is built, so it is freed even if building or
      // sending the intent throws.
      releaseWakeLock(mWakeLock);
      final Intent intent = new Intent();
      intent.setAction("com.evvalor.android.cloudsdk.action.UPLOAD_SUCCEEDED");
      if (initializedUpload != null) {
         intent.putExtra("INITIALIZED_UPLOAD", initializedUpload.serialize());
      }
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
   }

   @Override
   public void onFailure(final Upload initializedUpload, final Throwable error) {
      releaseWakeLock(mWakeLock);
      if (error != null) {
         error.printStackTrace();
      }
      final Intent intent = new Intent();
      // A CancellationException selects the canceled action; any other error, including a null
      // one, selects the failed action.
      if (error instanceof CancellationException) {
         intent.setAction("com.evvalor.android.cloudsdk.action.UPLOAD_CANCELED");
      } else {
         intent.setAction("com.evvalor.android.cloudsdk.action.UPLOAD_FAILED");
      }
      if (error != null) {
         // Only the error's class name and its stack trace text go into the intent, not the
         // Throwable object.
         intent.putExtra("FAILURE_REASON", error.getClass().getName());
         intent.putExtra("FAILURE_TRACE", Throwables.getStackTraceAsString(error));
      }
      if (initializedUpload != null) {
         intent.putExtra("INITIALIZED_UPLOAD", initializedUpload.serialize());
      }
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
   }
}
