/*
 * Answers two Google Play services questions from the same availability status; they differ only
 * in which ConnectionResult values count.
 */
package com.evvalor.android.cloudsdk.common;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class DeviceCapabilities
{
    public static boolean hasGooglePlayServices(Context context)
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean shouldHaveGooglePlayServices(Context context)
    {
        // Any status except SERVICE_MISSING counts, so an outdated or disabled install still
        // returns true.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_MISSING;
    }
}
