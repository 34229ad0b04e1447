/*
 * Runs the given runnables in argument order on the calling thread; a throw stops the rest.
 */
package com.evvalor.utilities.runnable;

public class RunnableSequence implements Runnable {

	private final Runnable[] mRunnables;

	public RunnableSequence(final Runnable... runnables) {
		mRunnables = runnables;
	}

	@Override
	public void run() {
		for (final Runnable runnable : mRunnables)
			runnable.run();
	}
}
