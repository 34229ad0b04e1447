/*
 * Stand-in for the Flurry analytics agent (a usage analytics service that is not served here): the
 * members the app calls, writing sessions, events and errors to the local log instead of sending
 * them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setReportLocation(boolean reportLocation) {
        Log.i(TAG, "Report location: " + reportLocation);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "Session started");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "Session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "Event " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "Event " + eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.i(TAG, "Timed event ended " + eventId);
    }

    public static void onError(String errorId, String message, Throwable cause) {
        Log.w(TAG, "Error " + errorId + ": " + message, cause);
    }
}
