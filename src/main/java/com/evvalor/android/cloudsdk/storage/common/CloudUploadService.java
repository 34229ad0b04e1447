/*
 * Turns the requests built by CloudUploadIntents into upload tasks and hands them to the
 * CloudStorage singleton. doWakefulWork routes on the intent action by prefix. For every branch
 * except cancel and fail-all, it builds an AuthProvider from the parcelled factory, attaches
 * dependency lists from the extras, and starts the task. Initialization reports back through the
 * caller's ResultReceiver. A missing local file or an unreadable serialized upload is reported as
 * a local ACTION_UPLOAD_FAILED_PERMANENTLY broadcast. File URIs are resolved to paths through the
 * content resolver, falling back to the URI's own path.
 */
package com.evvalor.android.cloudsdk.storage.common;

import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_CANCEL_SINGLE_UPLOAD;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_DEPENDENCY_TASK;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_FAIL_UPLOADS;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_INITIALIZE_UPLOAD;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_RETRY_UPLOAD;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_UPLOAD_FAILED_PERMANENTLY;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_UPLOAD_FILE;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.ACTION_UPLOAD_INITIALIZED_FILE;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.EXTRA_AUTH_FACTORY;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.EXTRA_CANCEL_DEPENDENCIES;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.EXTRA_DEPENDENCIES;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.EXTRA_DISPLAY_NAME;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.EXTRA_INITIALIZED_UPLOAD;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.EXTRA_RESULT_RECEIVER;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.EXTRA_UPLOAD_ID;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.REQUEST_FAILED;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.REQUEST_FAILED_NOT_AUTHORIZED;
import static com.evvalor.android.cloudsdk.storage.common.CloudUploadIntents.REQUEST_SUCCEEDED;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.evvalor.android.cloudsdk.authentication.AuthProviderFactory;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.ChunkedFile;
import com.evvalor.cloudsdk.storage.common.CloudStorage;
import com.evvalor.cloudsdk.storage.common.DependencyOnlyTask;
import com.evvalor.cloudsdk.storage.common.ReadOnlyFileSystemFileReader;
import com.evvalor.cloudsdk.storage.common.SimpleProgressListener;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.common.UploadDependency;
import com.evvalor.cloudsdk.storage.common.UploadTask;
import com.evvalor.cloudsdk.storage.v2.InitializeUploadTask;
import com.evvalor.cloudsdk.storage.v2.UploadFileTask;
import com.evvalor.cloudsdk.storage.v6.FinishUploadingFileTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * To use the CloudUploadService, launch intents to it with the following 
 * information:
 * Primary:
 * CloudUploadIntents.ACTION_INITIALIZE_UPLOAD
 * CloudUploadIntents.ACTION_UPLOAD_FILE 
 * CloudUploadIntents.ACTION_UPLOAD_INITIALIZED_FILE
 * 
 * Basic upload request looks like this:
 *    Intent intent = CloudUploadIntents.getInitializeUploadIntent(this, fileToUpload, providerFactory, resultReceiver);
 *    startService(intent);
 */
public class CloudUploadService extends WakefulIntentService {
   
   /**
    * The name is passed to the IntentService base and becomes the name of its worker thread.
    */
   public CloudUploadService() {
      super("CloudUploadService");
   }

   /**
    * Returning null means the service can only be started, not bound.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
   
   /**
    * A missing factory throws IllegalArgumentException here, so the callers' null checks only
    * catch makeProvider returning null.
    */
   private AuthProvider getAuthorizationProviderFromIntent(Intent intent) {
      AuthProviderFactory providerFactory = intent.getParcelableExtra(EXTRA_AUTH_FACTORY);
      if (providerFactory == null) {
         throw new IllegalArgumentException(String.format("Must supply an auth provider factory for %s", intent.getAction()));
      }

      return providerFactory.makeProvider(this);
   }

   /**
    * Runs on the IntentService worker thread and handles one intent at a time. Each branch throws
    * on a malformed request rather than broadcasting a failure.
    */
   @Override
   protected void doWakefulWork(Intent intent) {
      // The null check must come first, because every later branch calls startsWith on the action.
      if (intent.getAction() == null) {
         throw new IllegalArgumentException("An action must be associated with intents passed to " + CloudUploadService.class.getName());
      } else if (intent.getAction().startsWith(ACTION_CANCEL_SINGLE_UPLOAD)) {
         // The extra is required because getIntExtra would otherwise hand back its -1 default as
         // the upload ID.
         if (!intent.hasExtra(EXTRA_UPLOAD_ID)) {
            throw new IllegalArgumentException("You must provide an upload ID to cancel");
         }

         int uploadId = intent.getIntExtra(EXTRA_UPLOAD_ID, -1);
         CloudStorage.getInstance().cancel(uploadId);
      } else if (intent.getAction().startsWith(ACTION_FAIL_UPLOADS)) {
         CloudStorage.getInstance().forceFailAll();
      } else if (intent.getAction().startsWith(ACTION_INITIALIZE_UPLOAD)) {
         AuthProvider authProvider = getAuthorizationProviderFromIntent(intent);
         if (authProvider == null) {
            throw new IllegalStateException("You must be authenticated to finish an upload");
         }
         
         // No null check is made on the receiver. initializeUpload's listener calls send on it
         // when the task finishes, and getData() must be non-null for initializeUpload.
         ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

         InitializeUploadTask task = initializeUpload(authProvider, resultReceiver, intent.getData());
         addDependenciesToTask(intent, task);
         
         CloudStorage.getInstance().start(task);
      } else if (intent.getAction().startsWith(ACTION_DEPENDENCY_TASK)) {
         throwIfInitializedUploadIsMissing(intent);

         AuthProvider authProvider = getAuthorizationProviderFromIntent(intent);
         if (authProvider == null) {
            throw new IllegalStateException("You must be authenticated to update an upload");
         }
         try {
            // An IOException here is only printed. No task starts and no failure broadcast is
            // sent.
            Upload uploadForTask = Upload.deserialize(intent.getStringExtra(EXTRA_INITIALIZED_UPLOAD));
            DependencyOnlyTask dependencyOnlyTask = new DependencyOnlyTask(authProvider, uploadForTask);
            addDependenciesToTask(intent, dependencyOnlyTask);
            CloudStorage.getInstance().start(dependencyOnlyTask);
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if (intent.getAction().startsWith(ACTION_UPLOAD_FILE)) {
         AuthProvider authProvider = getAuthorizationProviderFromIntent(intent);
         // The data check runs after the factory lookup, so an intent with no factory still fails
         // with the factory message.
         if (authProvider == null || intent.getData() == null) {
            throw new IllegalArgumentException("You must be authenticated and provide a file path to upload a file.");
         }
         try {
            // Any FileNotFoundException raised while resolving or opening the file lands in the
            // catch below, so no task is started for it.
            File fileToUpload = getFileFromUri(intent.getData());
            ReadOnlyFileSystemFileReader fileReader = new ReadOnlyFileSystemFileReader(fileToUpload);
            ChunkedFile chunkedFile = new ChunkedFile(
                  fileReader, CloudStorage.getInstance().getFileChunkSize());
            
            UploadFileTask task = new UploadFileTask(-1, authProvider, chunkedFile);
            
            if (intent.hasExtra(EXTRA_DISPLAY_NAME)) {
               task.setUploadDisplayName(intent.getExtras().getString(EXTRA_DISPLAY_NAME));
            }
            
            addDependenciesToTask(intent, task);
            new UploadProxy(this, null, task);
            CloudStorage.getInstance().start(task);
         } catch (FileNotFoundException e) {
            Logging.emit(this, "Missing file while uploading file '%s'", intent.getData().getPath());
            // getFileUploadIntent does not set EXTRA_INITIALIZED_UPLOAD. An upload is attached to
            // the failure only if the caller added one and it deserializes; otherwise the
            // broadcast carries just the URI.
            Upload initializedUpload = null;

            try {
               initializedUpload = Upload.deserialize(intent.getStringExtra(EXTRA_INITIALIZED_UPLOAD));
            } catch (IOException e1) {
               // No initialized upload to attach; the failure is reported without it.
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(getPermanentFailureBroadcastIntent(initializedUpload, intent.getData()));
         }
      } else if(intent.getAction().startsWith(ACTION_UPLOAD_INITIALIZED_FILE)
            || intent.getAction().startsWith(ACTION_RETRY_UPLOAD)) {
         // Checking the extra before the auth lookup makes a missing upload fail with
         // IllegalArgumentException even when no factory is present.
         throwIfInitializedUploadIsMissing(intent);

         AuthProvider authProvider = getAuthorizationProviderFromIntent(intent);
         if (authProvider == null) {
            throw new IllegalStateException("You must be authenticated to submit an upload");
         }
         Upload initializedUpload = null;
         try {
            initializedUpload = Upload.deserialize(intent.getStringExtra(EXTRA_INITIALIZED_UPLOAD));
         } catch (IOException e) {
            // The broadcast carries neither a URI nor an upload. initializedUpload stays null, so
            // the block below starts nothing.
            LocalBroadcastManager.getInstance(this).sendBroadcast(getPermanentFailureBroadcastIntent(null, null));
         }

         if (initializedUpload != null) {
            try {
               // localPath is normally the file path that initializeUpload's onComplete stored
               // from the original URI.
               ReadOnlyFileSystemFileReader fileReader = new ReadOnlyFileSystemFileReader(
                     new File(initializedUpload.localPath));
               ChunkedFile chunkedFile = new ChunkedFile(
                     fileReader, CloudStorage.getInstance().getFileChunkSize());
               
               FinishUploadingFileTask submitUploadTask = new FinishUploadingFileTask(authProvider, initializedUpload, chunkedFile);
               addDependenciesToTask(intent, submitUploadTask);
               new UploadProxy(this, initializedUpload, submitUploadTask);

               // Unlike the file-upload branch, this start call passes the existing upload's _id
               // along with the task.
               CloudStorage.getInstance().start(initializedUpload._id, submitUploadTask);
            } catch (FileNotFoundException e) {
               Logging.emit(this, "Missing file while finishing initialized upload for file '%s'", new File(initializedUpload.localPath).getName());
               // The local path is parsed back into a Uri for EXTRA_STREAM; a plain path such as
               // /sdcard/a.mp4 yields a Uri whose path is that same string.
               LocalBroadcastManager.getInstance(this).sendBroadcast(getPermanentFailureBroadcastIntent(initializedUpload, Uri.parse(initializedUpload.localPath)));
            }
         }
      }
   }

   /**
    * getParcelableArrayListExtra is used without a type argument, so the casts are unchecked. Each
    * element must implement UploadDependency or the loop throws ClassCastException. Elements are
    * added in list order, and an absent extra adds nothing.
    */
   @SuppressWarnings("unchecked")
   private void addDependenciesToTask(Intent intent, UploadTask task) {
      List dependencies = intent.getParcelableArrayListExtra(EXTRA_DEPENDENCIES);
      if (dependencies != null) {
         for (UploadDependency uploadDependency : (List<UploadDependency>) dependencies) {
            task.addDependency(uploadDependency);
         }
      }
      
      List cancelDependencies = intent.getParcelableArrayListExtra(EXTRA_CANCEL_DEPENDENCIES);
      if (cancelDependencies != null) {
         for (UploadDependency uploadDependency : (List<UploadDependency>) cancelDependencies) {
            task.addCancelDependency(uploadDependency);
         }
      }
   }

   // Resolves a content URI to its file, falling back to the URI's path when no content entry exists.
   private File getFileFromUri(Uri uri) throws FileNotFoundException {
      // Asks the provider for the MediaStore DATA column. A null cursor means no content entry,
      // and the URI's own path is used as the file path.
      String[] projection = { MediaStore.Video.Media.DATA };
      Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
      if (noContentEntryExists(cursor)) {
         return new File(uri.getPath());
      }
      
      int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
      
      // A missing column or empty result closes the cursor and throws, which the caller turns into
      // a permanent-failure broadcast.
      if (column_index < 0 || cursor.getCount() <= 0) {
         cursor.close();
         throw new FileNotFoundException();
      }

      // Only the first row is read, even if the query returned several.
      cursor.moveToFirst();
      String path = cursor.getString(column_index);
      cursor.close();
      if (path == null) {
         throw new FileNotFoundException();
      }
      return new File(path);
   }

   /**
    * EXTRA_STREAM may hold null when the URI is unknown. The serialized upload is added only when
    * one exists.
    */
   private Intent getPermanentFailureBroadcastIntent(Upload initializedUpload, Uri fileUri) {
      Intent dropIntent = new Intent(ACTION_UPLOAD_FAILED_PERMANENTLY);
      dropIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
      if (initializedUpload != null) {
         dropIntent.putExtra(EXTRA_INITIALIZED_UPLOAD, initializedUpload.serialize());
      }
      return dropIntent;
   }

   private void throwIfInitializedUploadIsMissing(Intent intent) {
      if (!intent.hasExtra(EXTRA_INITIALIZED_UPLOAD)) {
         throw new IllegalArgumentException(
               "Submitting initialized uploads requires an INITIALIZED_UPLOAD_EXTRA to be defined");
      }
   }
   
   /**
    * The listener maps the task's outcome onto the ResultReceiver codes. On completion it stores
    * the URI path as localPath and the last path segment as displayName before serializing. This
    * lets a later finish or retry intent reopen the local file.
    */
   public InitializeUploadTask initializeUpload(AuthProvider authProvider, final ResultReceiver resultReceiver, final Uri fileUri) {
      final String fileName = fileUri.getLastPathSegment();
      
      InitializeUploadTask initializeUploadTask = new InitializeUploadTask(authProvider, fileName);
      initializeUploadTask.addListener(new SimpleProgressListener() {
         @Override
         public void onFailure(Upload upload, Throwable t) {
            int errorCode = REQUEST_FAILED;
            // NotAuthorizedException gives code 2. Any other throwable, or a null one, keeps code
            // 1.
            if (t != null && t instanceof NotAuthorizedException)
            {
               errorCode = REQUEST_FAILED_NOT_AUTHORIZED;
            }
            resultReceiver.send(errorCode, Bundle.EMPTY);
            Logging.emit(this, "Upload initialization failed: %s", String.valueOf(t));
         }

         @Override
         public void onComplete(Upload upload) {
            Bundle bundle = new Bundle();
            upload.localPath = fileUri.getPath();
            upload.displayName = fileName;
            bundle.putString(EXTRA_INITIALIZED_UPLOAD, upload.serialize());
            resultReceiver.send(REQUEST_SUCCEEDED, bundle);
         }
      });

      return initializeUploadTask;
   }
   
   /**
    * @param cursor - The cursor received from the content resolver
    * @return True if we were unable to access a local content entry
    */
   private boolean noContentEntryExists(Cursor cursor) {
      return cursor == null;
   }
}
