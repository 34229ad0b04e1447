/*
 * Contract for analytics back ends. Analytics calls the session methods on the loggers passed to
 * it, and the rest on the loggers bound to each Event or Error.
 */
package com.evvalor.utilities.analytics;

import android.content.Context;

public interface AnalyticsLogger {

	public void startSession(Context context);

	public void stopSession(Context context);

	public void logEvent(String eventName, String paramString, Long value);

	public void logEvent(String eventName, String... params);

	public void logEventStart(String eventName, String... params);

	/**
	 * Gets only the name, which is the same name Analytics passed to logEventStart.
	 */
	public void logEventEnd(String eventName);

	public void logError(String errorName, String parameter, Throwable throwable);

}
