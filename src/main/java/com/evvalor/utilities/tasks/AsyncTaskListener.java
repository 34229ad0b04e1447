/*
 * Callback that receives a task's result once the task completes.
 */
package com.evvalor.utilities.tasks;

public interface AsyncTaskListener<T> {
	void onTaskComplete(T result);
}
