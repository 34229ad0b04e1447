/*
 * Lets subclasses throw from background work. doInBackground wraps the return value, or any caught
 * Throwable, in a TaskResult that listeners receive.
 */
package com.evvalor.utilities.tasks;

public abstract class ThrowableTask<Param, Progress, Result> extends ListenableTask<Param, Progress, TaskResult<Result>> {

	@SafeVarargs
	@Override
	protected final TaskResult<Result> doInBackground(final Param... params) {
		try {
			return new TaskResult<>(doThrowableInBackground(params));
		} catch (final Throwable throwable) {
			return new TaskResult<>(throwable);
		}
	}

	protected abstract Result doThrowableInBackground(Param... params) throws Throwable;
}
