/*
 * Starts the app the way the system does, through the manifest's launcher intent, and checks what
 * LaunchActivity hands off. One test stores a share whose upload is in progress and expects a
 * CloudUploadService restart for it before the permissions screen; the other follows a first run
 * through PermissionsActivity's camera and microphone request to CameraActivity's controls.
 * launcherIntent() finds the launcher through the package manager instead of naming it, so a
 * manifest with no launcher or with several fails its assertion.
 */
package com.evvalor.apps.fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.SurfaceView;
import android.view.View;

import com.evvalor.android.cloudsdk.storage.common.CloudUploadService;
import com.evvalor.apps.fuse.camera.CameraActivity;
import com.evvalor.apps.fuse.knowmia.KnowmiaDatabase;
import com.evvalor.apps.fuse.knowmia.KnowmiaShare;
import com.evvalor.cloudsdk.storage.common.Upload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The app started the way Android starts it: the manifest's launcher activity in the app's own
 * FuseApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Queries MAIN/LAUNCHER activities within the app's package, asserts there is exactly one, and
     * puts its class name on the intent, so the intent built is the one the system would start.
     */
    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        return main.setClassName(app, launchers.get(0).activityInfo.name);
    }

    @Test
    public void launcherRestartsUnfinishedUploadsThenAsksForPermissionsBeforeTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, which must be
        // FuseApplication.
        assertTrue(app instanceof FuseApplication);
        // A cloud share whose upload was still running when the app last stopped.
        KnowmiaShare share = new KnowmiaShare("/videos/a.mp4", "A", "", "https://base.example", null);
        // The share is stored first to get its id, which then becomes the upload's id, so the
        // restarted upload can be matched to this share.
        share.id = KnowmiaDatabase.database.trackNewShare(share);
        share.upload = new Upload();
        share.upload._id = (int) share.id;
        share.upload.status = Upload.STATUS_IN_PROGRESS;
        KnowmiaDatabase.database.updateShare(share);

        Intent launch = launcherIntent(app);
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, the path in which the launcher does its work.
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();

        // The first service start must be the upload service, and its INITIALIZED_UPLOAD extra
        // must deserialize to an upload carrying the share's id.
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(CloudUploadService.class.getName(), retry.getComponent().getClassName());
        assertEquals(share.id, Upload.deserialize(retry.getStringExtra("INITIALIZED_UPLOAD"))._id);

        // The permissions screen carries the camera screen's intent in nextIntent, to be started
        // once permissions are granted.
        Intent permissions = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        Intent next = permissions.getParcelableExtra("nextIntent");
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstRunAsksForCameraAndMicrophoneThenOpensTheCameraScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = launcherIntent(app);
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // Nothing was stored in this test, and no service start is expected.
        assertNull(shadowOf(app).getNextStartedService());

        // The launcher starts the permissions screen for a result, which is answered below through
        // receiveResult.
        Intent permissionsIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), permissionsIntent.getComponent().getClassName());
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, permissionsIntent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // assertArrayEquals also checks order: camera first, then microphone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        System.out.println("Start: " + launch.getComponent().getShortClassName() + " -> PermissionsActivity asks for "
                + Arrays.toString(request.requestedPermissions));

        // Grants in the shadow application first, then delivers the result callback with both
        // granted, as the system would after its dialog.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(permissions.isFinishing());
        // Handing RESULT_OK back to the launcher must make it finish.
        shadowOf(launcher).receiveResult(permissionsIntent, Activity.RESULT_OK, null);
        assertTrue(launcher.isFinishing());

        // The camera intent is started by the permissions screen, not by the launcher.
        Intent cameraIntent = shadowOf(permissions).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // isShown() needs the view attached to a visible window, hence visible() after setup().
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().visible().get();
        View preview = camera.findViewById(R.id.previewSurface);
        assertTrue(preview instanceof SurfaceView);
        for (int id : new int[]{R.id.previewSurface, R.id.photo_layout, R.id.video_layout, R.id.library_layout, R.id.torch_toggle}) {
            assertTrue(camera.findViewById(id).isShown());
        }
        System.out.println("Start: permissions granted -> CameraActivity shows its preview surface ("
                + preview.getClass().getSimpleName() + "), photo, video, library and torch controls");
    }
}
