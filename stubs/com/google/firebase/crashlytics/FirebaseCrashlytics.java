/*
 * Stand-in for Firebase Crashlytics (a crash-reporting service that is not served here): the
 * members the app calls, writing to the local log instead of sending reports.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean mCollectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (mCollectionEnabled) {
            Log.w(TAG, "Recorded exception", throwable);
        }
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        Log.i(TAG, "Collection enabled: " + enabled);
    }
}
