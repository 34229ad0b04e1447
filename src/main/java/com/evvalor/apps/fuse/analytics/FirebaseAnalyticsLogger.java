/*
 * Sends analytics events to Firebase Analytics through the AnalyticsLogger interface. Each logging
 * method checks the "SEND_USAGE_DATA" setting and returns early when it is off; otherwise it packs
 * its arguments into a Bundle and logs it. Session and timed start/end callbacks do nothing.
 */
package com.evvalor.apps.fuse.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.utilities.analytics.AnalyticsLogger;

public class FirebaseAnalyticsLogger implements AnalyticsLogger {

    private FirebaseAnalytics analytics;

    public FirebaseAnalyticsLogger(){
        Context context = FuseApplication.getApplication().getApplicationContext();
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void startSession(Context context) {

    }

    @Override
    public void stopSession(Context context) {

    }

    @Override
    public void logEvent(String eventName, String parameter, Long value) {
        Context context = FuseApplication.getApplication().getApplicationContext();
        // The setting is read on every call, so turning it off stops the very next event.
        if (!FuseApplication.getSetting(context, "SEND_USAGE_DATA")) {
            return;
        }

        Bundle bundle = new Bundle();
        // value is unboxed, so a null Long throws a NullPointerException.
        bundle.putLong(parameter, value);
        analytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEvent(String eventName, String... params) {
        Context context = FuseApplication.getApplication().getApplicationContext();
        if (!FuseApplication.getSetting(context, "SEND_USAGE_DATA")) {
            return;
        }

        // Parameters come as alternating key/value pairs
        Bundle bundle = new Bundle();
        // params needs an even length, since an odd count reads past the array; a repeated key
        // keeps its last value.
        for(int ii = 0; ii < params.length; ii += 2){
            bundle.putString(params[ii], params[ii + 1]);
        }
        analytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEventStart(String name, String... parameters) {

    }

    @Override
    public void logError(String errorName, String message, Throwable exception) {
        Context context = FuseApplication.getApplication().getApplicationContext();
        if (!FuseApplication.getSetting(context, "SEND_USAGE_DATA")) {
            return;
        }

        // Only errorName is sent, with an empty bundle.
        Bundle bundle = new Bundle();
        analytics.logEvent(errorName, bundle);
    }

    @Override
    public void logEventEnd(String name) {

    }
}
