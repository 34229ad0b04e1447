package com.evvalor.apps.fuse;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for checking runtime permissions.
 */
public class Permissions {
    /**
     * Checks if the app has the given permission. <code>true</code> is granted;
     * <code>false</code> is denied. WRITE_SETTINGS is checked through
     * {@link Settings.System#canWrite(Context)} on API 23 and later.
     */
    public static boolean hasPermission(Context context, String permission) {
        // On API 23 and later, WRITE_SETTINGS is a special permission that the normal self-check
        // does not report as granted.
        if (TextUtils.equals(permission, Manifest.permission.WRITE_SETTINGS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        } else {
            int result = ActivityCompat.checkSelfPermission(context, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }


    /**
     * Returns all of the permissions in the given array which the app does not
     * currently have. In other words, if this method returns an array of size
     * zero, then all of the permissions being checked have already been granted.
     * If, however, some permissions have <b>not</b> yet been granted, those
     * permissions are included in the returned list.
     *
     */
    public static String[] getMissingPermissions(Context context, String... permissions) {
        // Missing permissions keep their input order, a duplicated input appears twice, and empty
        // input gives an empty array.
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            boolean permissionDenied = hasPermission(context, permission) == false;
            if (permissionDenied) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }
}
