/*
 * Defines shared analytics error constants, each pairing a display name with one Flurry-backed
 * logger that the class creates once.
 */
package com.evvalor.apps.fuse.analytics;

import com.evvalor.utilities.analytics.Analytics;
import com.evvalor.utilities.analytics.AnalyticsLogger;

public class Errors {



    /**
     * This single logger instance is shared by all three errors declared below.
     */
    private static final AnalyticsLogger FLURRY = new Flurry();

    public static final Analytics.Error NETWORK_TIMEOUT = new Analytics.Error("Network Timed Out", FLURRY);
    public static final Analytics.Error RELAY_UNREACHABLE = new Analytics.Error("Relay Unreachable", FLURRY);
    public static final Analytics.Error RELAY_CANCEL_RESEND_EXPIRATION = new Analytics.Error("Relay Cancel Resend Expiration", FLURRY);


}
