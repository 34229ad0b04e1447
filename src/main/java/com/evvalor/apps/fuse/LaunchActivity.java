/*
 * Entry activity that restarts unfinished uploads, then sends the user through PermissionsActivity
 * on the way to CameraActivity. requestPermissions builds a request whose permission list depends
 * on the OS level. If PermissionsActivity.getLaunchIntent returns null, the camera opens at once;
 * otherwise the launch layout stays up until RESULT_OK comes back under the request code.
 */
package com.evvalor.apps.fuse;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evvalor.apps.fuse.camera.CameraActivity;

public class LaunchActivity extends AppCompatActivity {
    /**
     * Used as the request code when starting the permissions activity, and checked again in
     * onActivityResult.
     */
    public static final int RESULT_DONE_REQUESTING_PERMISSIONS = 20001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FuseApplication app = FuseApplication.getApplication();
        app.restartUploadsInProgress();

        // Runs before setContentView, so when no permission screen is needed the camera is started
        // and finish is called before the layout is even set.
        requestPermissions(null);

        setContentView(R.layout.launch);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final boolean isPermissionResult = requestCode == RESULT_DONE_REQUESTING_PERMISSIONS;
        final boolean isAllGood = resultCode == RESULT_OK;

        // Any other result, such as a cancel, leaves this activity open on its launch layout.
        if (isPermissionResult && isAllGood) {
            finish();
        }
    }

    /**
     * Requests our permissions. This fires a dialog to the user if need be, or skips the display
     * and automatically completes otherwise.
     */
    public void requestPermissions(@SuppressWarnings("UnusedParameters") View view) {
        final Context context = getApplicationContext();
        final Intent destination = new Intent(this, CameraActivity.class);
        Intent requestPermissionsIntent;
        // From Android 10 (API 29) on, only camera and microphone are requested; older releases
        // also ask for external storage read and write, each with the same rationale string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissionsIntent = PermissionsActivity.getLaunchIntent(context,
                    destination,
                    new PermissionsActivity.RequestedPermission(Manifest.permission.CAMERA, true),
                    new PermissionsActivity.RequestedPermission(Manifest.permission.RECORD_AUDIO, true));
        }
        else {
            requestPermissionsIntent = PermissionsActivity.getLaunchIntent(context,
                    destination,
                    new PermissionsActivity.RequestedPermission(Manifest.permission.READ_EXTERNAL_STORAGE, true,
                            context.getString(R.string.external_storage_rationale)),
                    new PermissionsActivity.RequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true,
                            context.getString(R.string.external_storage_rationale)),
                    new PermissionsActivity.RequestedPermission(Manifest.permission.CAMERA, true),
                    new PermissionsActivity.RequestedPermission(Manifest.permission.RECORD_AUDIO, true));
        }

        if (requestPermissionsIntent != null) {
            startActivityForResult(requestPermissionsIntent,
                    RESULT_DONE_REQUESTING_PERMISSIONS);
        } else {
            startActivity(destination);
            finish();
        }
    }
}
