package com.evvalor.cloudsdk.storage.v6;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.UnexpectedStatusException;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

import java.io.IOException;

/**
 * Asks the v6 storage service for a new file to upload into. The returned fileId names the file
 * in every later v6 call, and is kept as the Upload's guid.
 * <p>The v6 storage calls, all under {@link TSCServerInfo#getStorageV6Base()}:
 * <ul>
 * <li>POST files/ with the form fields fileName and, when given, storageId and hint: creates the
 * file and answers 201 with its file info.</li>
 * <li>GET files/{fileId}/: the file info, as JSON
 * {"fileId": "...", "fileName": "...", "isComplete": false, "chunks": [{"index": 0, "sizeInBytes": 2097152}]},
 * where chunks lists the chunks the server holds.</li>
 * <li>POST files/{fileId}/chunks/ as multipart form data with the field chunkId (the chunk's index)
 * and the file part data (the chunk's bytes): stores one chunk, answers 201.</li>
 * <li>POST files/{fileId}/complete/: marks the file as whole, answers 200.</li>
 * </ul>
 * A 401 on any of them is a NotAuthorizedException; any other status outside 2xx an
 * UnexpectedStatusException.
 */
public class NewFileRequest
{
	public GetFileInfoRequest.FileInfo initiateUpload(final AuthProvider authProvider, final String fileName) throws IOException
	{
		return initiateUpload(authProvider, fileName, null, null);
	}

	/**
	 * A null storageId or hint is left out of the request.
	 */
	public GetFileInfoRequest.FileInfo initiateUpload(final AuthProvider authProvider, final String fileName,
			final String storageId, final String hint) throws IOException
	{
		CloudHttpUrlEncodedPostRequest post = new CloudHttpUrlEncodedPostRequest(TSCServerInfo.storageV6WithPath("files"));

		if (authProvider != null)
			authProvider.authenticateRequest(post);
		else
			throw new NotAuthorizedException();

		post.addFormField("fileName", fileName);
		if (storageId != null)
			post.addFormField("storageId", storageId);
		if (hint != null)
			post.addFormField("hint", hint);

		post.startRequest();
		try
		{
			if (!post.isSuccessful())
			{
				throw new UnexpectedStatusException(post);
			}
			return new ObjectMapper().readValue(post.getResponse(), GetFileInfoRequest.FileInfo.class);
		}
		finally
		{
			post.disconnect();
		}
	}
}
