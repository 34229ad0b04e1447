/*
 * Implements every ProgressListener callback as a no-op, so a subclass overrides only the events
 * it needs.
 */
package com.evvalor.cloudsdk.storage.common;

public class SimpleProgressListener implements ProgressListener {

	@Override
	public void onStart(Upload upload) {
	}

	@Override
	public void onProgress(Upload upload, float progress) {
	}

	@Override
	public void onComplete(Upload upload) {
	}

	@Override
	public void onFailure(Upload upload, Throwable reason) {
	}

}
