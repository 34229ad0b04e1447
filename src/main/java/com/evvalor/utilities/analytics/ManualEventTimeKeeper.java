/*
 * Times named events by wall clock. startEvent stores a start time under the name, and endEvent
 * removes that entry, stamps its end time and returns it for the caller to read the duration.
 */
package com.evvalor.utilities.analytics;

import java.util.HashMap;
import java.util.Map;

public class ManualEventTimeKeeper {

	public static class TimedEventInfo {
		private final long mStartTime;
		private final String[] mEventParams;
		private long mEventEnd;

		protected void setEventEnd(long endTime) {
			mEventEnd = endTime;
		}

		/**
		 * Milliseconds, and only meaningful after endEvent has stamped the end.
		 */
		public Long getDuration() {
			return mEventEnd - mStartTime;
		}

		public String[] getEventParams() {
			return mEventParams;
		}

		protected TimedEventInfo(long startTime, String[] params) {
			mStartTime = startTime;
			mEventParams = params;
		}
	}

	private Map<String, TimedEventInfo> mAnalyticsTimedEvents;

	public ManualEventTimeKeeper() {
		mAnalyticsTimedEvents = new HashMap<String, TimedEventInfo>();
	}

	public void startEvent(String eventName, String... params) {
		TimedEventInfo analyticsEvent = new TimedEventInfo(System.currentTimeMillis(), params);
		// Putting under an existing name replaces an unfinished start.
		mAnalyticsTimedEvents.put(eventName, analyticsEvent);
	}

	public TimedEventInfo endEvent(String eventName) {
		// Removing means a second endEvent for the same name returns null.
		TimedEventInfo analyticsEvent = mAnalyticsTimedEvents.remove(eventName);
		if (analyticsEvent != null) {
			analyticsEvent.setEventEnd(System.currentTimeMillis());
		}
		return analyticsEvent;
	}

}
