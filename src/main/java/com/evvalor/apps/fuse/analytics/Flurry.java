/*
 * Forwards the app's analytics calls to the FlurryAgent SDK as agent calls: session starts and
 * stops, plain and timed events, and errors. Event parameters arrive as flat alternating key/value
 * strings, and createParams folds them into a map before each event is sent.
 */
package com.evvalor.apps.fuse.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.evvalor.utilities.Asserts;
import com.evvalor.utilities.analytics.AnalyticsLogger;

import java.util.HashMap;

public class Flurry implements AnalyticsLogger {
    private static final String RELEASE_KEY = "YOUR_FLURRY_RELEASE_KEY";
    private static final String DEBUG_KEY = "YOUR_FLURRY_DEBUG_KEY";

    static {
        // Location reporting is disabled
        FlurryAgent.setReportLocation(false);
    }

    @Override
    public void startSession(Context context) {
        // Sessions are opened with the release key.
        FlurryAgent.onStartSession(context, RELEASE_KEY);
    }

    @Override
    public void stopSession(Context context) {
        FlurryAgent.onEndSession(context);
    }


    @Override
    public void logEvent(String eventID, String key, Long value) {
        // The single key/value pair is sent with the number converted to its decimal string.
        FlurryAgent.logEvent(eventID, createParams(key, value.toString()));
    }

    @Override
    public void logEvent(String eventID, String... parameters) {
        FlurryAgent.logEvent(eventID, createParams(parameters));
    }

    @Override
    public void logEventStart(String eventID, String... parameters) {
        // Passing true marks the event as timed; logEventEnd closes it using the same eventID.
        FlurryAgent.logEvent(eventID, createParams(parameters), true);
    }

    @Override
    public void logEventEnd(String eventID) {
            FlurryAgent.endTimedEvent(eventID);
    }

    @Override
    public void logError(String id, String message, Throwable cause) {
        FlurryAgent.onError(id, message, cause);
    }

    /**
     * Reads the varargs as pairs, so ("screen", "home", "mode", "edit") becomes {screen=home,
     * mode=edit}; a repeated key keeps its last value.
     */
    private HashMap<String, String> createParams(String... strings) {
        Asserts.assertTrue(strings.length % 2 == 0, "Strings must come in pairs");
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        for (int i = 0; i < strings.length; i += 2) {
            paramsMap.put(strings[i], strings[i + 1]);
        }
        return paramsMap;
    }
}
