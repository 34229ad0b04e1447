/*
 * Uploads a ChunkedFile in one pass: it opens a new upload to get a guid, sends every chunk in
 * order through one shared buffer, asks the server which chunks it holds, marks the upload
 * complete, then runs the dependencies. Progress advances one step per chunk plus three fixed
 * steps. Cancellation is checked after each step, so a cancel stops the task before its next
 * server call.
 */
package com.evvalor.cloudsdk.storage.v2;

import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.AutoIncrementProgressNotifier;
import com.evvalor.cloudsdk.storage.common.ChunkedFile;
import com.evvalor.cloudsdk.storage.common.ProgressListener;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.common.UploadChunk;
import com.evvalor.cloudsdk.storage.common.UploadDependency;
import com.evvalor.cloudsdk.storage.common.UploadTask;

import java.util.Collections;
import java.util.List;

/**
 * Uploads a local file to the TSC cloud storage service.
 */
@Deprecated
public class UploadFileTask extends UploadTask
{
	private ChunkedFile mFile;
	protected AutoIncrementProgressNotifier mProgressNotifier;

	public UploadFileTask(int uploadId, AuthProvider authProvider, ChunkedFile file)
	{
		super(authProvider, new Upload());
		mFile = file;
		mUpload._id = uploadId;
		mUpload.localPath = file.getFilePath();
		mUpload.displayName = file.getName();
		int numChunks = mFile.computeChunks().size();
		// Three extra steps cover opening the upload, verifying chunks and completing it; for
		// example, a file of 5 chunks reports progress in 8 steps.
		mProgressNotifier = new AutoIncrementProgressNotifier(numChunks + 3);
	}

	@Override
	public void addListener(ProgressListener listener)
	{
		super.addListener(listener);
		// Listeners must also be added to the notifier, or they would miss the per-step progress
		// it sends.
		mProgressNotifier.addListener(listener);
	}

	@Override
	public void removeListener(ProgressListener listener)
	{
		super.removeListener(listener);
		mProgressNotifier.removeListener(listener);
	}

	public void setUploadDisplayName(String newDisplayName)
	{
		mUpload.displayName = newDisplayName;
	}

	@Override
	public Upload call() throws Exception
	{
		mUpload.localPath = mFile.getFilePath();

		NewUploadRequest requestBuilder = new NewUploadRequest();
		String uploadGUID = requestBuilder.initiateUpload(mAuthProvider, mFile.getName());
		mUpload.guid = uploadGUID;
		mProgressNotifier.operationCompleted(mUpload);
		throwIfCanceled();
		
		notifyStarted(mUpload);

		// Upload the file
		List<UploadChunk> chunks = mFile.computeChunks();
		if (!chunks.isEmpty())
		{
			// UploadChunkRequest needs a buffer at least as large as each chunk, so it is sized to
			// the largest one; chunks of 100, 100 and 40 bytes give a 100-byte buffer. The isEmpty
			// guard matters because Collections.max throws on an empty list.
			byte[] buffer = new byte[Collections.max(chunks, UploadChunk.SIZE).sizeInBytes];
			UploadChunkRequest uploadChunkRequest = new UploadChunkRequest(buffer);

			for (UploadChunk chunkToUpload : chunks)
			{
				uploadChunkRequest.uploadChunk(mAuthProvider, uploadGUID, mFile, chunkToUpload);
				mProgressNotifier.operationCompleted(mUpload);
				throwIfCanceled();
			}
		}

		VerifyChunksRequest verifyChunksRequest = new VerifyChunksRequest();
		VerifyChunksRequest.ChunksResult result = verifyChunksRequest.listChunksOnServer(mAuthProvider, uploadGUID);
		mProgressNotifier.operationCompleted(mUpload);
		throwIfCanceled();

		if (!result.isComplete)
		{
			// Server doesn't have all of the chunks we thought we uploaded.
			if (result.chunks.size() < chunks.size())
			{
				throw new MissingChunksOnServerException();
			}
		}

		CompleteUploadRequest completeUploadRequest = new CompleteUploadRequest();
		completeUploadRequest.completeUpload(mAuthProvider, uploadGUID);
		mProgressNotifier.operationCompleted(mUpload);
		throwIfCanceled();

		// Run upload dependencies
		for (UploadDependency dependency : mDependencies)
		{
			dependency.execute(mAuthProvider, mUpload);
		}

		return mUpload.clone();
	}

	@Override
	protected Upload getCurrentUploadState()
	{
		return mUpload.clone();
	}
}
