/*
 * Fetches the chunks the server already holds for an upload, together with whether the server
 * counts the upload as complete, and returns both as a ChunksResult. The upload tasks call it
 * after sending chunks to decide whether to complete the upload or throw
 * MissingChunksOnServerException.
 */
package com.evvalor.cloudsdk.storage.v2;

import com.fasterxml.jackson.databind.JsonNode;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.UnknownResponseException;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.UploadChunk;
import com.evvalor.cloudsdk.transport.CloudHttpGetRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets a list of uploaded chunks from the storage server.
 */
@Deprecated
public class VerifyChunksRequest
{
	public ChunksResult listChunksOnServer(AuthProvider authProvider, String uploadGUID) throws Exception
	{
		String url = TSCServerInfo.getStorageServerUrl() + "getchunks/" + uploadGUID;
		CloudHttpGetRequest getChunks = new CloudHttpGetRequest(url);
		authProvider.authenticateRequest(getChunks);

		getChunks.startRequest();

		JsonNode result;
		try
		{
			result = getChunks.getResponseAsJSON();
		}
		finally
		{
			getChunks.disconnect();
		}
		JsonNode uploadIsCompleteNode = result.get("UploadIsComplete");
		// A missing UploadIsComplete field counts as false, so callers then fall back to comparing
		// chunk counts.
		boolean isComplete = uploadIsCompleteNode != null ? uploadIsCompleteNode.booleanValue() : false;
		JsonNode chunksNode = result.get("Chunks");

		if (chunksNode != null && chunksNode.isArray())
		{
			List<UploadChunk> chunks = new ArrayList<UploadChunk>();
			for (JsonNode chunkNode : chunksNode)
			{
				// Each array entry becomes an UploadChunk built from its Id and Size, and every
				// entry must carry both fields.
				int chunkId = chunkNode.get("Id").asInt();
				int chunkSize = chunkNode.get("Size").asInt();
				chunks.add(new UploadChunk(chunkId, chunkSize));
			}

			return new ChunksResult(isComplete, chunks);
		}
		else
		{
			// A response without a Chunks array is treated as a protocol error rather than as an
			// empty list, and the raw JSON goes with the exception.
			throw new UnknownResponseException("'Chunks' not defined as a top level element in get chunks response.",
					result.toString());
		}
	}

	public class ChunksResult
	{
		public final boolean isComplete;
		public final List<UploadChunk> chunks;

		public ChunksResult(boolean isComplete, List<UploadChunk> chunks)
		{
			this.isComplete = isComplete;
			this.chunks = chunks;
		}
	}
}
