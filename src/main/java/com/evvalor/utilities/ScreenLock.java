/*
 * Controls an activity's keep-screen-on window flag and its requested orientation through a bit
 * set of FLAG_ values. Every change goes through setFlags, which stores the bits and then
 * reapplies both settings from them. The requested orientation read at construction is restored
 * whenever no lock flag is set, which is what release does by setting FLAG_NONE.
 */
package com.evvalor.utilities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

public class ScreenLock {
    /**
     * Each flag is a separate bit, so flags combine with | and are tested with &.
     */
    public static int FLAG_NONE = 0x0;
    public static int FLAG_LOCK_ORIENTATION = 0x1;
    public static int FLAG_KEEP_SCREEN_AWAKE = 0x2;
    public static int FLAG_LOCK_PORTRAIT = 0x4;
    public static int FLAG_LOCK_LANDSCAPE = 0x8;

    private Activity mActivity;
    private int mInitialOrientation;
    private int mFlags;

    public ScreenLock(Activity activity, int lockMode) {
        mActivity = activity;
        // Remember for release()
        mInitialOrientation = activity.getRequestedOrientation();
        setFlags(lockMode);
    }

    public void release() {
        setFlags(FLAG_NONE);
    }

    private int getCurrentOrientation() {
        WindowManager windowManager = mActivity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        Configuration config = mActivity.getResources().getConfiguration();
        
        // Maps the configuration orientation plus the display rotation to an ActivityInfo
        // constant, so locking keeps the screen the way it currently faces, including reversed.
        if (config.orientation ==  Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, rotation 90 or 180 is reported as reverse portrait; 0 and 270 as plain
            // portrait.
            if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // TODO: Does this behave differently on tablets?
            if ( (Device.isKindleHD() && rotation != Surface.ROTATION_180 && rotation != Surface.ROTATION_270) ||
                    (!Device.isKindleHD() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)) ) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    public void addFlags(int flags) {
        setFlags(this.mFlags | flags);
    }
    public void clearFlags(int flags) {
        // Example: flags 0x3 with clearFlags(0x2) gives ~0x2 & 0x3 = 0x1, leaving only
        // FLAG_LOCK_ORIENTATION.
        setFlags((~flags) & this.mFlags);
    }
    public void setFlags(int flags) {
        XLog.x(this, "setFlags: %s", getFlagsString(flags));
        // Stored before the checks below, because isFlagSet reads the field rather than the
        // argument.
        mFlags = flags;
        if (isFlagSet(FLAG_KEEP_SCREEN_AWAKE)) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The checks run in order of precedence: if FLAG_LOCK_ORIENTATION and FLAG_LOCK_PORTRAIT
        // are both set, the current orientation wins.
        if (isFlagSet(FLAG_LOCK_ORIENTATION)) {
            mActivity.setRequestedOrientation(getCurrentOrientation());
        } else if (isFlagSet(FLAG_LOCK_PORTRAIT)) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (isFlagSet(FLAG_LOCK_LANDSCAPE)) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // With no lock flag set, the orientation requested before construction is restored.
            mActivity.setRequestedOrientation(mInitialOrientation);
        }
    }

    private boolean isFlagSet(int flag) {
        return (mFlags & flag) == flag;
    }

    // Human-readable flag string, useful for logging.
    private String getFlagsString(int flags) {
        ArrayList<String> flagList = new ArrayList<>();
        // Example: 0x3 yields "FLAG_LOCK_ORIENTATION|FLAG_KEEP_SCREEN_AWAKE", with names in the
        // order these checks run.
        if (((flags & FLAG_LOCK_ORIENTATION) > 0)) {
            flagList.add("FLAG_LOCK_ORIENTATION");
        }
        if ((flags & FLAG_LOCK_PORTRAIT) > 0) {
            flagList.add("FLAG_LOCK_PORTRAIT");
        }
        if ((flags & FLAG_LOCK_LANDSCAPE) > 0) {
            flagList.add("FLAG_LOCK_LANDSCAPE");
        }
        if ((flags & FLAG_KEEP_SCREEN_AWAKE) > 0) {
            flagList.add("FLAG_KEEP_SCREEN_AWAKE");
        }

        if (flagList.size() == 0) {
            return "FLAG_NONE";
        }

        return TextUtils.join("|", flagList);
    }
}
