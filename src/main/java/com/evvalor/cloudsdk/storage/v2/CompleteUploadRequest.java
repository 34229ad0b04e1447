package com.evvalor.cloudsdk.storage.v2;

import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

/**
 * Tells the storage server that the last chunk has been sent and that the Upload is ready to be processed.
 */
@Deprecated
public class CompleteUploadRequest
{
	/**
	 * Marks the upload identified by guid as finished by posting to "complete/" plus guid; no form
	 * fields are sent.
	 */
	public void completeUpload(final AuthProvider authProvider, String guid) throws Exception
	{

		// creating new post request
		String url = TSCServerInfo.getStorageServerUrl() + "complete/" + guid;
		CloudHttpUrlEncodedPostRequest post = new CloudHttpUrlEncodedPostRequest(url);

		authProvider.authenticateRequest(post);
		
		try
		{
			post.startRequest();
		}
		finally
		{
			post.disconnect();
		}
	}
}
