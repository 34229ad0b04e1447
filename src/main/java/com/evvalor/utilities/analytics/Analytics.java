/*
 * Fans analytics calls out to AnalyticsLogger back ends. Session calls go to the loggers passed
 * in, while events and errors go to the loggers bound into each Event or Error when it was built.
 * When local logging is on, events, timed events and errors are also written to the debug log
 * through XLog. The flag and the ManualEventTimeKeeper are static and shared by all callers. A
 * timed event only gets a debug duration if the stop call uses the same event name as its start.
 */
package com.evvalor.utilities.analytics;

import android.content.Context;

import com.evvalor.utilities.XLog;

import java.util.Collection;
import java.util.Locale;

public class Analytics {

	/**
	 * Static, so one call to setLogEventsLocally or startSession changes debug output for every
	 * caller.
	 */
	private static boolean sLogEventsLocally = false;
	/**
	 * Keyed only by event name, so starting an event again before it is stopped replaces its
	 * earlier start time.
	 */
	private static final ManualEventTimeKeeper sDebugTimeKeeper = new ManualEventTimeKeeper();

	public static void setLogEventsLocally(boolean enabled) {
		sLogEventsLocally = enabled;
	}

	public static void startSession(Context context, boolean logEventsLocally, AnalyticsLogger... logSystems) {
		// The flag is set before any logger starts, so dumps made during startup already follow
		// it.
		setLogEventsLocally(logEventsLocally);
		for (AnalyticsLogger logSystem : logSystems) {
			logSystem.startSession(context);
		}
	}

	public static void stopSession(Context context, AnalyticsLogger... logSystems) {
		for (AnalyticsLogger logSystem : logSystems) {
			logSystem.stopSession(context);
		}
	}

	// Events

	public static void logEvent(Event analyticsEvent, String paramString, Long value) {
		// Unlike the other logEvent overloads, this one writes no local debug dump.
		for (AnalyticsLogger logSystem : analyticsEvent.relevantLoggingSystems) {
			logSystem.logEvent(analyticsEvent.name, paramString, value);
		}
	}

	public static void logEvent(Event analyticsEvent, String... eventParams) {
		for (AnalyticsLogger logSystem : analyticsEvent.relevantLoggingSystems) {
			logSystem.logEvent(analyticsEvent.name, eventParams);
		}
		debugEventDump("Analytics Event", analyticsEvent, eventParams);
	}

	public static void logEvent(Event analyticsEvent, Collection<String> eventParams) {
		// Array order follows the collection's iteration order, which decides how debugEventDump
		// pairs names with values.
		logEvent(analyticsEvent, eventParams.toArray(new String[eventParams.size()]));
	}

	// Timed Events

	public static void logTimedEventStart(Event analyticsEvent, String... eventParams) {
		for (AnalyticsLogger logSystem : analyticsEvent.relevantLoggingSystems) {
			logSystem.logEventStart(analyticsEvent.name, eventParams);
		}
		// Only the name and start time are kept here; the params go to the loggers but not to the
		// time keeper.
		sDebugTimeKeeper.startEvent(analyticsEvent.name);
		debugEventDump("Analytics Timed Event Start", analyticsEvent, eventParams);
	}

	public static void logTimedEventStart(Event analyticsEvent, Collection<String> eventParams) {
		logTimedEventStart(analyticsEvent, eventParams.toArray(new String[eventParams.size()]));
	}

	public static void logTimedEventStop(Event analyticsEvent) {
		for (AnalyticsLogger logSystem : analyticsEvent.relevantLoggingSystems) {
			logSystem.logEventEnd(analyticsEvent.name);
		}
		// Null when no start was recorded under this name; the loggers are still told the event
		// ended, but no stop dump is written.
		ManualEventTimeKeeper.TimedEventInfo event = sDebugTimeKeeper.endEvent(analyticsEvent.name);
		if (event != null) {
			// Milliseconds become seconds with one decimal, and Locale.US keeps '.' as the
			// separator: 1530 ms gives 1.53, printed as "1.5s".
			debugEventDump("Analytics Timed Event Stop", analyticsEvent, "Duration", String.format(Locale.US, "%.1fs", (float) event
					.getDuration() / 1000));
		}
	}

	// Errors

	public static void logError(Error analyticsError, String errorString, Throwable throwable) {
		for (AnalyticsLogger logSystem : analyticsError.relevantLoggingSystems) {
			logSystem.logError(analyticsError.name, errorString, throwable);
		}
		// Only the message is dumped; the throwable reaches the loggers alone.
		debugEventDump("Analytics Error", analyticsError, "Message", errorString);

	}

	public static void logError(Error analyticsError, String errorString) {
		logError(analyticsError, errorString, null);
	}

	// Base classes for common functionality

	private abstract static class Action {
		public final String name;
		public final AnalyticsLogger[] relevantLoggingSystems;

		/**
		 * An Event or Error built with no loggers reaches only the local debug dump.
		 */
		public Action(String eventName, AnalyticsLogger... loggingSystems) {
			name = eventName;
			relevantLoggingSystems = loggingSystems;
		}
	}

	public static class Event extends Action {
		public Event(String eventName, AnalyticsLogger... loggingSystems) {
			super(eventName, loggingSystems);
		}
	}

	public static class Error extends Action {
		public Error(String eventName, AnalyticsLogger... loggingSystems) {
			super(eventName, loggingSystems);
		}
	}

	// Helpers

	public static String yesNo(boolean value) {
		return value ? "yes" : "no";
	}

	// Debugging

	private static void debugEventDump(String eventTypeDescription, Action analyticsAction, String... paramStringsOrTimeElapsed) {
		// Nothing is printed unless local logging was turned on.
		if (sLogEventsLocally) {
			XLog.d(Analytics.class, "%s: %s", eventTypeDescription, analyticsAction.name);
			for (int pairIndex = 0; pairIndex < paramStringsOrTimeElapsed.length; pairIndex += 2) {
				// Params are read as name/value pairs, and a trailing name without a value prints
				// null: ("a","1","b") gives "+ a = 1" and "+ b = null".
				XLog.d(Analytics.class, "+ %s = %s", paramStringsOrTimeElapsed[pairIndex], pairIndex + 1 < paramStringsOrTimeElapsed.length ? paramStringsOrTimeElapsed[pairIndex + 1] : null);
			}
		}
	}
}
