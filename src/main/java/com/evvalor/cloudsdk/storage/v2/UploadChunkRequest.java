package com.evvalor.cloudsdk.storage.v2;

import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.ChunkedFile;
import com.evvalor.cloudsdk.storage.common.UploadChunk;
import com.evvalor.cloudsdk.transport.CloudHttpMultipartFormRequest;

/**
 * Uploads a single Chunk to the storage service. This class is expected to be used in a serial manner.
 * The number of bytes in the mBuffer parameter MUST be greater than or equal to chunk.sizeInBytes
 */
@Deprecated
public class UploadChunkRequest
{
	/**
	 * The same buffer is overwritten on every call, so one instance must not upload chunks
	 * concurrently.
	 */
	private final byte[] mBuffer;

	public UploadChunkRequest(byte[] buffer)
	{
		mBuffer = buffer;
	}

	/**
	 * Appends one chunk to the upload at "append/" plus uploadGUID, identified by chunk.index in
	 * the chunkId field.
	 */
	public void uploadChunk(final AuthProvider authProvider, String uploadGUID, final ChunkedFile file,
			final UploadChunk chunk) throws Exception
	{
		String url = TSCServerInfo.getStorageServerUrl() + "append/" + uploadGUID;
		CloudHttpMultipartFormRequest multipartRequest = new CloudHttpMultipartFormRequest(url);
		authProvider.authenticateRequest(multipartRequest);

		// Identify the appended chunk to the server.
		multipartRequest.addFormField("chunkId", Integer.toString(chunk.index));

		try
		{
		multipartRequest.startRequest();

		// Write chunk to request and close
		final int numBytesRead = file.readChunk(mBuffer, chunk);
		// Only numBytesRead bytes are sent, so a shorter chunk never carries leftover bytes from a
		// larger earlier one.
		multipartRequest.writeFileData("data", file.getName(), mBuffer, 0, numBytesRead);

		multipartRequest.finishRequest();
		}
		finally
		{
			multipartRequest.disconnect();
		}
	}
}
