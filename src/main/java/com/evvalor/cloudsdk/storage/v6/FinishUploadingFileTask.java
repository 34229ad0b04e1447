package com.evvalor.cloudsdk.storage.v6;

import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.ChunkedFile;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.common.UploadChunk;
import com.evvalor.cloudsdk.storage.v2.VerifyChunksRequest;
import com.evvalor.cloudsdk.transport.CloudHttpMultipartFormRequest;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

/**
 * Finishes uploading a file created by NewFileRequest, whose fileId is the Upload's guid: checks
 * which chunks the server holds, sends the missing ones, checks again, completes the file and runs
 * the dependencies. The bookkeeping is storage v2's; only the storage calls are v6's.
 */
@SuppressWarnings("deprecation")
public class FinishUploadingFileTask extends com.evvalor.cloudsdk.storage.v2.FinishUploadingFileTask
{
	public FinishUploadingFileTask(AuthProvider authProvider, Upload initializedUpload, ChunkedFile file)
	{
		super(authProvider, initializedUpload, file);
	}

	@Override
	protected VerifyChunksRequest.ChunksResult listChunksOnServer() throws Exception
	{
		GetFileInfoRequest.FileInfo info = new GetFileInfoRequest().getInfo(mAuthProvider, mUpload.guid);
		return new VerifyChunksRequest().new ChunksResult(info.isComplete, info.chunks);
	}

	@Override
	protected void uploadChunk(ChunkedFile file, byte[] buffer, UploadChunk chunk) throws Exception
	{
		CloudHttpMultipartFormRequest request = new CloudHttpMultipartFormRequest(
				TSCServerInfo.storageV6WithPath("files", mUpload.guid, "chunks"));
		mAuthProvider.authenticateRequest(request);
		request.addFormField("chunkId", Integer.toString(chunk.index));

		request.startRequest();

		final int numBytesRead = file.readChunk(buffer, chunk);
		request.writeFileData("data", file.getName(), buffer, 0, numBytesRead);

		request.finishRequest();
		request.verifyResponse();
	}

	@Override
	protected void completeUpload() throws Exception
	{
		CloudHttpUrlEncodedPostRequest post = new CloudHttpUrlEncodedPostRequest(
				TSCServerInfo.storageV6WithPath("files", mUpload.guid, "complete"));
		mAuthProvider.authenticateRequest(post);

		post.startRequest();
		post.verifyResponse();
	}
}
