package com.evvalor.utilities.tasks;

import java.util.ArrayList;

/**
 * The purpose of this interface is to support building classes that perform background tasks.
 * Implement this interface to receive notification, with some data, when a background task
 * completes.
 * 
 * @param <T> The class that gets passed when the OnTaskComplete event happens.
 */
public interface OnTaskCompleteListener<T>{

	/**
	 * Runs when a background task completes
	 * 
	 * @param t
	 */
	public void onTaskComplete(final T t);

	/**
	 * A list of listeners that, in addition to doing what is possible in ArrayList,
	 * forwards a completion event to all of its non-null entries.
	 *
	 */
	public static class TaskCompleteListenerList<T> extends ArrayList<OnTaskCompleteListener<T>> {

		private static final long serialVersionUID = -4819640324714836818L;

		/**
		 * Default constructor
		 */
		public TaskCompleteListenerList() {
			super();
		}
		
		/*
		 * Notifies every non-null listener in the list with the given result.
		 */
		public void notifyAllComplete(final T t) {
			// Listeners run in list order on the calling thread. Adding or removing entries from
			// inside a callback can make the fail-fast iterator throw.
			for (OnTaskCompleteListener<T> listener : this) {
				// Null entries are allowed in the list and are skipped here.
				if (listener != null) {
					listener.onTaskComplete(t);
				}
			}
		}
	}

}
