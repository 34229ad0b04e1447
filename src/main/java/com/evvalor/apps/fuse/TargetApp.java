/*
 * Maps target app ids to display names, filling the map from string resources on the first call;
 * only the camtasia and snagit ids are mapped, so relay and unknown ids return null.
 */
package com.evvalor.apps.fuse;

import android.content.Context;

import java.util.HashMap;

public class TargetApp {
    public static final String EXTRA_TARGET_APP = "TARGET_APP";

    public static final String CAMTASIA = "camtasia";
    public static final String SNAGIT = "snagit";
    public static final String RELAY = "relay";

    private static final HashMap<String, String> FRIENDLY_NAME_MAPPING = new HashMap<String, String>();

    public static final String getFriendlyNameForAppId(Context context, String id) {
        // The map is filled once with the first caller's context, and later calls reuse those
        // strings.
        if (FRIENDLY_NAME_MAPPING.isEmpty()) {
            FRIENDLY_NAME_MAPPING.put(CAMTASIA, context.getString(R.string.host_camtasia));
            FRIENDLY_NAME_MAPPING.put(SNAGIT, context.getString(R.string.host_snagit));
        }

        return FRIENDLY_NAME_MAPPING.get(id);
    }
}
