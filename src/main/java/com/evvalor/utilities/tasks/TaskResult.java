/*
 * Carries a task's value or its failure; succeeded() only checks that error is null, so data may
 * still be null.
 */
package com.evvalor.utilities.tasks;

public class TaskResult<T> {
	public final T data;
	public final Throwable error;

	public TaskResult() {
		data = null;
		error = null;
	}

	public TaskResult(final T result) {
		data = result;
		error = null;
	}

	public TaskResult(final Throwable throwable) {
		error = throwable;
		data = null;
	}

	public boolean succeeded() {
		return error == null;
	}
}
