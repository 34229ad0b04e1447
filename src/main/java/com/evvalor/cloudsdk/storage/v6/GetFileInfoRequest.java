package com.evvalor.cloudsdk.storage.v6;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.UnexpectedStatusException;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.UploadChunk;
import com.evvalor.cloudsdk.transport.CloudHttpGetRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets a v6 file's info, including the chunks the server holds (paths and JSON in NewFileRequest).
 */
public class GetFileInfoRequest
{
	public FileInfo getInfo(final AuthProvider authProvider, final String fileId) throws IOException
	{
		CloudHttpGetRequest get = new CloudHttpGetRequest(TSCServerInfo.storageV6WithPath("files", fileId));
		authProvider.authenticateRequest(get);

		get.startRequest();
		try
		{
			if (!get.isSuccessful())
			{
				throw new UnexpectedStatusException(get);
			}
			return new ObjectMapper().readValue(get.getResponse(), FileInfo.class);
		}
		finally
		{
			get.disconnect();
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FileInfo
	{
		public String fileId;
		public String fileName;
		public boolean isComplete;
		public List<UploadChunk> chunks = new ArrayList<UploadChunk>();
	}
}
