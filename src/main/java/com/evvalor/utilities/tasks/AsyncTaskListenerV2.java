/*
 * Adds a start callback to the completion-only listener.
 */
package com.evvalor.utilities.tasks;

public interface AsyncTaskListenerV2<Result> extends AsyncTaskListener<Result> {

	void onTaskStarted();

}
