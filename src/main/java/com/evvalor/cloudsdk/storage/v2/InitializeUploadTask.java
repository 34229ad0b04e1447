/*
 * Asks the storage server for a new upload id through NewUploadRequest, stores it as the guid on
 * the task's Upload, then runs each registered dependency against that Upload. Results and
 * failures are handed out as clones, so callers never hold the task's working Upload.
 */
package com.evvalor.cloudsdk.storage.v2;

import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.common.UploadDependency;
import com.evvalor.cloudsdk.storage.common.UploadTask;

/**
 * Initializes an Upload given an authorization provider and file name.
 * This is required prior to uploading chunks to the cloud storage service.
 */
@Deprecated
public class InitializeUploadTask extends UploadTask
{
	private String mUploadFileName;

	public InitializeUploadTask(AuthProvider authProvider, String uploadFileName)
	{
		super(authProvider, new Upload());
		mUploadFileName = uploadFileName;
	}

	@Override
	public Upload call() throws Exception
	{
		NewUploadRequest requestBuilder = new NewUploadRequest();
		// If initiateUpload throws, guid stays unset and no dependency runs.
		mUpload.guid = requestBuilder.initiateUpload(mAuthProvider, mUploadFileName);

		for (UploadDependency dependency : mDependencies)
		{
			dependency.execute(mAuthProvider, mUpload);
		}

		return mUpload.clone();
	}	
	
	@Override
	public void onFailure(Throwable cause)
	{
		Upload failedUpload = mUpload.clone();
		notifyFailure(failedUpload, cause);
	}

	@Override
	public void onSuccess(Upload result)
	{
		notifySuccess(result);
	}

	@Override
	protected Upload getCurrentUploadState()
	{
		return mUpload.clone();
	}
}
