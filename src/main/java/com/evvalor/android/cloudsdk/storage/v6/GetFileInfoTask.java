/*
 * Fetches file info for one file ID on a background thread, using the auth provider stored by
 * setAuthProvider. That setter must be called before the task runs, because the background step
 * reads the field.
 */
package com.evvalor.android.cloudsdk.storage.v6;

import com.google.common.base.Strings;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.v6.GetFileInfoRequest;
import com.evvalor.utilities.tasks.ThrowableTask;

import java.io.IOException;

/**
 * Make a `get_file_info` request.
 */
public class GetFileInfoTask extends ThrowableTask<String, Void, GetFileInfoRequest.FileInfo> {
   private AuthProvider mAuthProvider;

   public void setAuthProvider(final AuthProvider authProvider) {
      mAuthProvider = authProvider;
   }

   @Override
   protected GetFileInfoRequest.FileInfo doThrowableInBackground(final String... params) throws IOException {
      // A missing, null or empty first parameter fails before any request is sent; extra
      // parameters are ignored.
      if (params.length < 1 || Strings.isNullOrEmpty(params[0])) {
         throw new IllegalArgumentException("File ID must be provided to this task.");
      }
      return new GetFileInfoRequest().getInfo(mAuthProvider, params[0]);
   }
}
