package com.evvalor.cloudsdk.storage.v2;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.AutoIncrementProgressNotifier;
import com.evvalor.cloudsdk.storage.common.ChunkedFile;
import com.evvalor.cloudsdk.storage.common.ProgressListener;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.common.UploadChunk;
import com.evvalor.cloudsdk.storage.common.UploadDependency;
import com.evvalor.cloudsdk.storage.common.UploadTask;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Completes an upload given the target file, an initialized upload, and its partially uploaded chunks.
 * This class takes a ChunkedFile instead of a standard File. This is to avoid re-chunking the 
 * file because its chunks have already been uploaded at least in part.
 */
@Deprecated
public class FinishUploadingFileTask extends UploadTask
{
	private ChunkedFile mFile;
	private AutoIncrementProgressNotifier mProgressNotifier;

	public FinishUploadingFileTask(AuthProvider authProvider, Upload initializedUpload, ChunkedFile file)
	{
		// Works on a clone, so the Upload passed in is not changed by this task.
		super(authProvider, initializedUpload.clone());
		mFile = file;
		// Progress steps are chunks + 4: first verify, each chunk, second verify, complete and the
		// final step. With 10 chunks and 6 on the server, the bulk step counts 7, then 4 uploads
		// and 3 more give 14.
		mProgressNotifier = new AutoIncrementProgressNotifier(file.computeChunks().size() + 4);
	}

	@Override
	public void addListener(ProgressListener listener)
	{
		super.addListener(listener);
		mProgressNotifier.addListener(listener);
	}

	@Override
	public void removeListener(ProgressListener listener)
	{
		super.removeListener(listener);
		mProgressNotifier.removeListener(listener);
	}

	@Override
	public Upload call() throws Exception
	{
		try
		{
			return finishUpload();
		}
		finally
		{
			// The file is closed whether finishUpload returns or throws.
			mFile.close();
		}
	}

	private Upload finishUpload() throws Exception
	{
		notifyStarted(mUpload);

		VerifyChunksRequest.ChunksResult result = listChunksOnServer();

		// An upload the server already reports complete sends no chunks and no complete request.
		if (!result.isComplete)
		{
			// Check which chunks the server doesn't have, and continue to upload those chunks.
			finishSendingChunksForFile(result.chunks);
		}

		for (UploadDependency dependency : mDependencies)
		{
			dependency.execute(mAuthProvider, mUpload);
		}

		// Mark the entire upload as completed.
		mProgressNotifier.operationCompleted(mUpload);

		return mUpload;
	}

	private void finishSendingChunksForFile(List<UploadChunk> alreadyUploadedChunks) throws Exception
	{
		List<UploadChunk> allChunks = mFile.computeChunks();
		// Set difference uses UploadChunk equality and hashing; duplicate chunks collapse into
		// one.
		AbstractCollection<UploadChunk> remainingChunks = collectionDifference(allChunks, alreadyUploadedChunks);

		// Increment progress for each chunk already uploaded.
		int alreadyUploadedLength = allChunks.size() - remainingChunks.size();
		// The extra 1 counts the verify call made in finishUpload.
		mProgressNotifier.bulkOperationCompleted(alreadyUploadedLength + 1, mUpload);

		if (!remainingChunks.isEmpty())
		{
			// One buffer sized to the largest remaining chunk is reused for every request.
			// Collections.max throws on an empty collection, hence the isEmpty guard.
			int maxChunkSize = Collections.max(remainingChunks, UploadChunk.SIZE).sizeInBytes;
			byte[] buffer = new byte[maxChunkSize];
			for (UploadChunk chunkToUpload : remainingChunks)
			{
				uploadChunk(mFile, buffer, chunkToUpload);
				mProgressNotifier.operationCompleted(mUpload);
				throwIfCanceled();
			}
		}

		VerifyChunksRequest.ChunksResult result = listChunksOnServer();
		mProgressNotifier.operationCompleted(mUpload);
		throwIfCanceled();

		// A mismatch is tolerated when the server lists at least as many chunks as were computed
		// locally.
		if (!result.isComplete)
		{
			// Server doesn't have all of the chunks we thought we uploaded.
			if (result.chunks.size() < allChunks.size())
			{
				throw new MissingChunksOnServerException();
			}
		}

		completeUpload();

		mProgressNotifier.operationCompleted(mUpload);
	}

	/**
	 * The three storage calls below are the only steps that differ between storage versions; a
	 * subclass for another version overrides them and keeps the chunk bookkeeping above.
	 */
	protected VerifyChunksRequest.ChunksResult listChunksOnServer() throws Exception
	{
		return new VerifyChunksRequest().listChunksOnServer(mAuthProvider, mUpload.guid);
	}

	protected void uploadChunk(ChunkedFile file, byte[] buffer, UploadChunk chunk) throws Exception
	{
		new UploadChunkRequest(buffer).uploadChunk(mAuthProvider, mUpload.guid, file, chunk);
	}

	protected void completeUpload() throws Exception
	{
		new CompleteUploadRequest().completeUpload(mAuthProvider, mUpload.guid);
	}

	/**
	 * The returned view is over two immutable copies, so it does not change afterwards.
	 */
	private AbstractCollection<UploadChunk> collectionDifference(Collection<UploadChunk> c1, Collection<UploadChunk> c2)
	{
		return Sets.difference(ImmutableSet.copyOf(c1), ImmutableSet.copyOf(c2));
	}

	@Override
	protected Upload getCurrentUploadState()
	{
		return mUpload.clone();
	}
}
