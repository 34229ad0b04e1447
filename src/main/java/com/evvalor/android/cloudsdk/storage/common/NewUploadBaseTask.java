/*
 * Obtains a guid for a new upload from the subclass's requestNewUpload, then runs the registered
 * dependencies against the resulting partial Upload. The background step first records the guid
 * and local path, then runs each ordinary dependency in the order it was added. Dependencies must
 * be added before the task executes, because the lists are read on the background thread.
 */
package com.evvalor.android.cloudsdk.storage.common;

import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.common.UploadDependency;
import com.evvalor.utilities.tasks.ThrowableTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class NewUploadBaseTask extends ThrowableTask<Void, Void, Upload> {
   private final ArrayList<UploadDependency> mDependencies = new ArrayList<UploadDependency>();
   private final ArrayList<UploadDependency> mCancelDependencies = new ArrayList<UploadDependency>();
   private final AuthProvider mAuthProvider;
   private final String mUploadFile;

   public NewUploadBaseTask(AuthProvider authProvider, String fileToUpload) {
      mAuthProvider = authProvider;
      mUploadFile = fileToUpload;
   }
   
   public void addDependency(UploadDependency dependency) {
      mDependencies.add(dependency);
   }
   
   public void addCancelDependency(UploadDependency dependency) {
      mCancelDependencies.add(dependency);
   }
   
   @Override
   protected Upload doThrowableInBackground(Void... arg0) throws Exception {
      Upload partialUpload = new Upload();
      partialUpload.guid = requestNewUpload(mAuthProvider, new File(mUploadFile).getName());
      partialUpload.localPath = mUploadFile;
      
      for (UploadDependency dependency : mDependencies) {
         dependency.execute(mAuthProvider, partialUpload);
      }

      // Cancel dependencies run only when cancellation was requested by the time the ordinary
      // dependencies finished; they receive the same partial upload.
      if (isCancelled()) {
         for (UploadDependency dependency : mCancelDependencies) {
            dependency.execute(mAuthProvider, partialUpload);
         }
      }
      
      return partialUpload;
   }
   
   protected abstract String requestNewUpload(AuthProvider authProvider, String fileToUpload) throws IOException;
}
