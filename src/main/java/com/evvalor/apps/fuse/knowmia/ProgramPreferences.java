/*
 * Loads three app settings from a private shared-preferences file when constructed, exposes them
 * as public fields, and writes all three back together in savePreferences.
 */
package com.evvalor.apps.fuse.knowmia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ProgramPreferences {

    static final String PREFS_NAME = "FUSE_PREFERENCES";

    static final String KEY_HD_VIDEO_ON = "HD_VIDEO_ON";
    static final String KEY_DEVICE_ID = "DEVICE_ID";
    static final String KEY_QUICK_SHARE = "QUICK_SHARE";

    public boolean mHDVideoOn;
    public String mDeviceId;
    public String mQuickShare;

    Context mContext;

    public ProgramPreferences(Context context) {
        mContext = context;
        SharedPreferences prefs = getSharedPrefs();
        mHDVideoOn = prefs.getBoolean(KEY_HD_VIDEO_ON, false);
        // When no id is stored a new random UUID is produced on each construction, so the id stays
        // stable only once savePreferences has written it.
        mDeviceId = prefs.getString(KEY_DEVICE_ID, UUID.randomUUID().toString());
        mQuickShare = prefs.getString(KEY_QUICK_SHARE, "");
    }

    public void savePreferences() {
        SharedPreferences prefs = getSharedPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_DEVICE_ID, mDeviceId);
        editor.putBoolean(KEY_HD_VIDEO_ON, mHDVideoOn);
        editor.putString(KEY_QUICK_SHARE, mQuickShare);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    SharedPreferences getSharedPrefs() {
        // Mode 0 is MODE_PRIVATE, limiting the file to this app.
        return mContext.getSharedPreferences(PREFS_NAME, 0);
    }
}
