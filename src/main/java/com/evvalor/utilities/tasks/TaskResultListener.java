/*
 * Listener whose completion callback gets a TaskResult holding a value or an error.
 */
package com.evvalor.utilities.tasks;

public interface TaskResultListener<T> extends AsyncTaskListener<TaskResult<T>> {
}
