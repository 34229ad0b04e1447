/*
 * Builds the explicit intents that start CloudUploadService, and defines the action strings, extra
 * keys and result codes that the service and its callers share. Each builder targets the service
 * class, sets an action, and puts the auth provider factory plus its own request data into extras.
 * The service routes on the action by prefix, so several builders append a file name or upload ID,
 * which keeps intents for different files or uploads from comparing equal. Listeners for upload
 * events register through LocalBroadcastManager and must be unregistered with the same receiver
 * instance.
 */
package com.evvalor.android.cloudsdk.storage.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.android.cloudsdk.authentication.AuthProviderFactory;
import com.evvalor.cloudsdk.storage.common.Upload;

/**
 * Provides utility functions for launching the CloudUploadService.
 */
public class CloudUploadIntents {
   /**
    * This action is used for initializing a file for uploading.  When the
    * action is complete, the result receiver returns a bundle containing
    * the INITIALIZED_UPLOAD key and the serialized partial upload object.
    */
   static final String ACTION_INITIALIZE_UPLOAD = "com.evvalor.cloudsdk.action.INITIALIZE_UPLOAD";
   
   /**
    * CloudUploadService matches these package-private actions with startsWith, so a suffix may
    * follow them. None of them is a prefix of another, and any new action must keep that property
    * or the service's routing becomes ambiguous.
    */
   static final String ACTION_RETRY_UPLOAD = "com.evvalor.android.cloudsdk.action.RETRY_UPLOAD";
   static final String ACTION_UPLOAD_INITIALIZED_FILE = "com.evvalor.cloudsdk.action.UPLOAD_INITIALIZED_FILE";
   static final String ACTION_CANCEL_SINGLE_UPLOAD = "com.evvalor.cloudsdk.action.CANCEL_SINGLE_UPLOAD";
   static final String ACTION_FAIL_UPLOADS = "com.evvalor.cloudsdk.action.FAIL_UPLOADS";
   static final String ACTION_DEPENDENCY_TASK = "com.evvalor.android.cloudsdk.action.DEPENDENCY_TASK";
   static final String ACTION_UPLOAD_FILE = "com.evvalor.cloudsdk.action.UPLOAD_FILE";
   
   /**
    * Holds the string produced by Upload.serialize(). It is used in requests to the service, in
    * the initialization result bundle and in permanent-failure broadcasts.
    */
   public static final String EXTRA_INITIALIZED_UPLOAD = "INITIALIZED_UPLOAD";
   /**
    * The service reads this key as a Parcelable and rejects any intent that reaches an
    * auth-dependent branch without it.
    */
   static final String EXTRA_AUTH_FACTORY = "AUTH_PROVIDER_FACTORY";
   static final String EXTRA_RESULT_RECEIVER = "UPLOAD_RESULT_RECEIVER";
   static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
   
   /**
    * The service reads these two keys with getParcelableArrayListExtra and adds each element to
    * the task, the first list as ordinary dependencies and the second as cancel dependencies.
    */
   public static final String EXTRA_DEPENDENCIES = "DEPENDENCIES";
   public static final String EXTRA_CANCEL_DEPENDENCIES = "CANCEL_DEPENDENCIES";
   public static final String EXTRA_VIDEO_ID = "VIDEO_ID";
   public static final String EXTRA_DISPLAY_NAME = "DISPLAY_NAME";
   public static final String EXTRA_TAP_HANDLER = "TAP_HANDLER";
   
   public static final String EXTRA_CURRENT_PROGRESS = "CURRENT_PROGRESS";
   public static final String EXTRA_FAILURE_TRACE = "FAILURE_TRACE";
   public static final String EXTRA_FAILURE_REASON = "FAILURE_REASON";
   
   /**
    * Actions broadcast on LocalBroadcastManager, for use with registerListenerForUploadProgress.
    * The service sends ACTION_UPLOAD_FAILED_PERMANENTLY when a local file cannot be found or a
    * serialized upload cannot be read.
    */
   public static final String ACTION_UPLOAD_STARTED = "com.evvalor.android.cloudsdk.action.UPLOAD_STARTED";
   public static final String ACTION_UPLOAD_PROGRESS = "com.evvalor.android.cloudsdk.action.UPLOAD_PROGRESS";
   public static final String ACTION_UPLOAD_SUCCEEDED = "com.evvalor.android.cloudsdk.action.UPLOAD_SUCCEEDED";
   public static final String ACTION_UPLOAD_CANCELED = "com.evvalor.android.cloudsdk.action.UPLOAD_CANCELED";
   public static final String ACTION_UPLOAD_FAILED = "com.evvalor.android.cloudsdk.action.UPLOAD_FAILED";
   public static final String ACTION_UPLOAD_FAILED_PERMANENTLY = "com.evvalor.android.cloudsdk.action.UPLOAD_FAILED_PERMANENTLY";
   
   /**
    * Result codes sent to the ResultReceiver of an initialize request. 0 comes with a bundle
    * holding the serialized upload. 2 is sent for a NotAuthorizedException and 1 for any other
    * failure, and both come with an empty bundle.
    */
   public static final int REQUEST_FAILED = 1;
   public static final int REQUEST_FAILED_NOT_AUTHORIZED = 2;
   public static final int REQUEST_SUCCEEDED = 0;
   
   /**
    * Builds an intent that initializes an upload for the given file.  Once
    * initialization finishes, the result receiver is sent the outcome.
    */
   public static Intent getInitializeUploadIntent(Context applicationContext, Uri fileToUpload,
                                                  AuthProviderFactory providerFactory, ResultReceiver resultReceiver) {
      Intent intent = new Intent(applicationContext, CloudUploadService.class);
      // The action gets the file name as a suffix; for example, a URI ending in clip.mp4 gives
      // INITIALIZE_UPLOADclip.mp4, which the service still matches by prefix. The data URI
      // supplies both the upload's file name and its local path.
      intent.setAction(ACTION_INITIALIZE_UPLOAD + fileToUpload.getLastPathSegment());
      intent.setData(fileToUpload);
      intent.putExtra(EXTRA_AUTH_FACTORY, providerFactory);
      intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
      
      return intent;
   }
   
   /**
    * Builds an intent that uploads the local file of an already initialized
    * upload.
    */
   public static Intent getFinishUploadIntent(Context applicationContext,
                                              AuthProviderFactory providerFactory,
                                              Upload partialUpload) {
      Intent intent = new Intent(applicationContext, CloudUploadService.class);
      // The suffix is the upload's _id. The upload travels as a serialized string, and the service
      // reads its localPath to reopen the file.
      intent.setAction(ACTION_UPLOAD_INITIALIZED_FILE + partialUpload._id);
      intent.putExtra(EXTRA_AUTH_FACTORY, providerFactory);
      intent.putExtra(EXTRA_INITIALIZED_UPLOAD, partialUpload.serialize());
      
      return intent;
   }

   /**
    * Builds a one-step upload request for a file URI. The action has no suffix, and the service
    * resolves the URI to a file through the content resolver. Callers may add EXTRA_DISPLAY_NAME
    * or dependency lists to the returned intent.
    */
   public static Intent getFileUploadIntent(Context applicationContext,
                                            AuthProviderFactory providerFactory,
                                            Uri fileToUpload) {
      Intent intent = new Intent(applicationContext, CloudUploadService.class);
      intent.setAction(ACTION_UPLOAD_FILE);
      intent.setData(fileToUpload);
      intent.putExtra(EXTRA_AUTH_FACTORY, providerFactory);
      
      return intent;
   }
   
   /**
    * Builds an intent that cancels the upload with the given ID.
    */
   public static Intent getCancelSingleUploadIntent(Context applicationContext,
                                                    AuthProviderFactory providerFactory,
                                                    int uploadId) {
      Intent intent = new Intent(applicationContext, CloudUploadService.class);
      // The ID appears in both the action and the extras, but the service reads it only from the
      // extra, which must be present.
      intent.setAction(ACTION_CANCEL_SINGLE_UPLOAD + uploadId);
      intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
      intent.putExtra(EXTRA_AUTH_FACTORY, providerFactory);
      
      return intent;
   }
   
   /**
    * Asks the service to call CloudStorage.forceFailAll() for every upload it holds.
    */
   public static Intent getFailAllUploadsIntent(Context applicationContext,
                                                AuthProviderFactory providerFactory) {
      Intent intent = new Intent(applicationContext, CloudUploadService.class);
      intent.setAction(ACTION_FAIL_UPLOADS);
      intent.putExtra(EXTRA_AUTH_FACTORY, providerFactory);
      return intent;
   }
   
   /**
    * The service handles this action in the same branch as ACTION_UPLOAD_INITIALIZED_FILE, so a
    * retry rebuilds the finish-upload task from the serialized upload's local path.
    */
   public static Intent getRetryUploadIntent(Context applicationContext,
                                             AuthProviderFactory providerFactory,
                                             final Upload uploadToRetry) {
      Intent dispatchIntent = new Intent(applicationContext, CloudUploadService.class);
      dispatchIntent.setAction(ACTION_RETRY_UPLOAD + uploadToRetry._id);
      dispatchIntent.putExtra(EXTRA_INITIALIZED_UPLOAD, uploadToRetry.serialize());
      dispatchIntent.putExtra(EXTRA_AUTH_FACTORY, providerFactory);
      return dispatchIntent;
   }
   
   /**
    * The service wraps the deserialized upload in a DependencyOnlyTask and attaches any dependency
    * extras that the caller adds to this intent.
    */
   public static Intent getDependencyOnlyTaskIntent(Context applicationContext,
                                                    AuthProviderFactory providerFactory,
                                                    Upload uploadForTask) {
      Intent dependencyTaskIntent = new Intent(applicationContext, CloudUploadService.class);
      dependencyTaskIntent.setAction(ACTION_DEPENDENCY_TASK);
      dependencyTaskIntent.putExtra(EXTRA_INITIALIZED_UPLOAD, uploadForTask.serialize());
      dependencyTaskIntent.putExtra(EXTRA_AUTH_FACTORY, providerFactory);
      return dependencyTaskIntent;
   }
   
   /**
    * An empty array yields a filter with no actions, which matches nothing. Only broadcasts sent
    * through LocalBroadcastManager inside this process reach the receiver.
    */
   public static void registerListenerForUploadProgress(Context context, BroadcastReceiver target, String[] progressActions) {
      IntentFilter intentFilter = new IntentFilter();
      
      for (String action : progressActions) {
         intentFilter.addAction(action);
      }
      
      LocalBroadcastManager.getInstance(context).registerReceiver(target, intentFilter);
   }
   
   /**
    * Removes the receiver from every filter it was registered with on LocalBroadcastManager.
    */
   public static void unregisterListenerForUploadProgress(Context context, BroadcastReceiver target) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(target);
   }
}
