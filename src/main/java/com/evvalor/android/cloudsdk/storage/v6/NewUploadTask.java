package com.evvalor.android.cloudsdk.storage.v6;

import com.evvalor.android.cloudsdk.storage.common.NewUploadBaseTask;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.v6.NewFileRequest;

import java.io.IOException;

/**
 * Requests a new file for an upload.
 */
public class NewUploadTask extends NewUploadBaseTask {

   /**
    * @param authProvider   Provides authentication for the request
    * @param uploadFilePath is the path of the file to upload
    */
   public NewUploadTask(final AuthProvider authProvider, final String uploadFilePath) {
      super(authProvider, uploadFilePath);
   }

   @Override
   protected String requestNewUpload(final AuthProvider authProvider, final String fileName) throws IOException {
      // Only the fileId of the v6 response is returned; the rest of the response is discarded.
      return new NewFileRequest().initiateUpload(authProvider, fileName).fileId;
   }

   /**
    * Not an override: this variant also forwards a shared storage ID and a multiplexing hint, and
    * returns the fileId the same way.
    */
   protected String requestNewUpload(
         final AuthProvider authProvider,
         final String fileName,
         final String sharedStorageId,
         final String multiplexingHint) throws IOException {
      return new NewFileRequest().initiateUpload(authProvider, fileName, sharedStorageId, multiplexingHint).fileId;
   }
}
