package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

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

import java.util.List;

/**
 * The app started the way Android starts it: the manifest's launcher activity in the app's own
 * FuseApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        return main.setClassName(app, launchers.get(0).activityInfo.name);
    }

    @Test
    public void launcherRestartsUnfinishedUploadsThenAsksForPermissionsBeforeTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FuseApplication);
        // A cloud share whose upload was still running when the app last stopped.
        KnowmiaShare share = new KnowmiaShare("/videos/a.mp4", "A", "", "https://base.example", null);
        share.id = KnowmiaDatabase.database.trackNewShare(share);
        share.upload = new Upload();
        share.upload._id = (int) share.id;
        share.upload.status = Upload.STATUS_IN_PROGRESS;
        KnowmiaDatabase.database.updateShare(share);

        Intent launch = launcherIntent(app);
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();

        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(CloudUploadService.class.getName(), retry.getComponent().getClassName());
        assertEquals(share.id, Upload.deserialize(retry.getStringExtra("INITIALIZED_UPLOAD"))._id);

        Intent permissions = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        Intent next = permissions.getParcelableExtra("nextIntent");
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withThePermissionsGrantedTheLauncherOpensTheCameraScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcherIntent(app)).setup().get();

        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // The camera screen comes up on Robolectric's camera.
        assertFalse(Robolectric.buildActivity(CameraActivity.class, camera).setup().get().isFinishing());
    }
}
