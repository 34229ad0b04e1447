package com.evvalor.android.cloudsdk.storage.v2;

import com.evvalor.android.cloudsdk.storage.common.NewUploadBaseTask;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.v2.NewUploadRequest;

import java.io.IOException;

/**
 * Requests a new upload.
 */
@Deprecated
public class NewUploadTask extends NewUploadBaseTask {

  /**
   * @param authProvider   Provides authentication for the request
   * @param uploadFilePath is the path of the file to upload
   */
  public NewUploadTask(AuthProvider authProvider, String uploadFilePath) {
    super(authProvider, uploadFilePath);
  }

  @Override
  protected String requestNewUpload(AuthProvider authProvider, String fileName) throws IOException {
    // Delegates to the v2 NewUploadRequest and returns its string result unchanged.
    return new NewUploadRequest().initiateUpload(authProvider, fileName);
  }
}
