/*
 * An UploadTask whose call only runs each added dependency, in order, against the shared upload
 * and then returns a copy of it.
 */
package com.evvalor.cloudsdk.storage.common;

import com.evvalor.cloudsdk.authenticator.AuthProvider;

public class DependencyOnlyTask extends UploadTask {

	public DependencyOnlyTask(AuthProvider authProvider, Upload initializedUpload) {
		super(authProvider, initializedUpload);
	}

	@Override
	public Upload call() throws Exception {
		for (UploadDependency dep : mDependencies) {
			dep.execute(mAuthProvider, mUpload);
		}
		// The Upload passed on to onSuccess is a separate object from mUpload, which the
		// dependencies may have changed.
		return mUpload.clone();
	}

	@Override
	public void onFailure(Throwable reason) {
		notifyFailure(mUpload.clone(), reason);
	}

	@Override
	public void onSuccess(Upload completeState) {
		notifySuccess(completeState);
	}

	@Override
	protected Upload getCurrentUploadState() {
		return mUpload.clone();
	}

}
