package com.evvalor.cloudsdk.storage.v2;

import com.fasterxml.jackson.databind.JsonNode;
import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

import java.io.IOException;

/**
 * Intilizes an upload by asking the storage service for an upload ID. 
 * The returned result is required to update the upload during the upload process.
 */
@Deprecated
public class NewUploadRequest
{
	/**
	 * Returns the server's "Id" as text. A null authProvider throws NotAuthorizedException before
	 * any request is started.
	 */
	public String initiateUpload(final AuthProvider authProvider, final String uploadName) throws IOException
	{
		JsonNode newUploadResponse = null;

		// creating new post request
		String url = TSCServerInfo.getStorageServerUrl() + "new/";
		CloudHttpUrlEncodedPostRequest post = new CloudHttpUrlEncodedPostRequest(url);

		if (authProvider != null)
			authProvider.authenticateRequest(post);
		else
			throw new NotAuthorizedException();

		post.addFormField("fileName", uploadName);
		
		try
		{
			post.startRequest();

			// get resulting uri from response
			newUploadResponse = post.getResponseAsJSON();
		}
		finally
		{
			post.disconnect();
		}

		// If the response has no "Id" field, get returns null and asText throws
		// NullPointerException.
		return newUploadResponse.get("Id").asText();
	}
}
