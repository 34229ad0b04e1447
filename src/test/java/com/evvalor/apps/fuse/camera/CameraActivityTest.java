/*
 * Robolectric tests of the camera screen, run on a fake device with a back and a front camera,
 * camcorder profiles and about 400 MB free. A shadow camera stands in for the platform one: it can
 * refuse to open, and it answers a picture request with a small JPEG. Helpers open the screen the
 * way the window would, bring up its preview surface, click views and idle the main looper, and
 * poll for background saves and joins. The tests cover photos, failed saves, a camera held
 * elsewhere, paused, cancelled and low-storage recordings, HD, the torch, onboarding and the debug
 * overlay. Preferences and the pause segment database keep their state from one screen opening to
 * the next, and some tests rely on that.
 */
package com.evvalor.apps.fuse.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.apps.fuse.DebugSettingsActivity;
import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.TestMediaStore;
import com.evvalor.apps.fuse.video.PauseSegmentDatabase;
import com.evvalor.apps.fuse.video.VideoSplitterTest;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The camera screen as the permission flow opens it, on a device with a back and a front camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowJpegCamera.class)
public class CameraActivityTest {

    /**
     * A camera stops its preview to take a picture and hands the picture callback a JPEG;
     * Robolectric's camera keeps previewing and hands it no bytes.
     */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /** Set while another app holds the camera, so that opening it fails. */
        static boolean sHeldElsewhere;

        /**
         * Replaces the static Camera.open. While sHeldElsewhere is set it throws, so the screen
         * has to cope with having no camera. Otherwise it defers to Robolectric's open, which also
         * records the id that getLastOpenedCameraId reports.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            if (sHeldElsewhere) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Stopping the preview first lets tests wait on isPreviewing, which becomes true again
            // once the screen restarts its preview after a shot, whether or not the save worked.
            stopPreview();
            // A 64 by 48 landscape frame, so turning it by the back camera's 90 degrees shows up
            // as a 48 by 64 saved picture. Only the JPEG callback is called, and it gets null for
            // the camera; the shutter and raw callbacks are not used.
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), null);
        }
    }

    /**
     * The test application; it is cast to FuseApplication wherever the tests read the kept
     * preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUpDevice() throws IOException {
        // Camera 0 faces back with its sensor at 90 degrees and camera 1 faces front at 270, so
        // the screen sees two cameras.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {
            // Each camera gets the same 640 by 480 profile under the high, low and 480p qualities,
            // so a lookup of any of those three qualities on either camera finds one.
            for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_480P}) {
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(30, quality, 2, 2,
                        2000000, 30, 640, 480, 3, 96000, 44100, 1));
            }
        }
        // 400 MB free on the shared storage.
        ShadowStatFs.registerStats(sharedStorage(), 100000, 100000, 100000);
        // Puts the ordinary test media store in place; the refusing-store test swaps in a subclass
        // with the same call and swaps this one back.
        TestMediaStore.install();
    }

    /**
     * The parent of the public Pictures folder is the shared storage root, and StatFs stats are
     * registered against that path.
     */
    private static File sharedStorage() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
    }

    @After
    public void removeCameras() {
        // The camera list and sHeldElsewhere are both static, so they are reset here; otherwise
        // the next test would start with this test's cameras or with the camera still refused.
        ShadowCamera.clearCameraInfo();
        ShadowJpegCamera.sHeldElsewhere = false;
    }

    /**
     * Opens the camera screen and lets its preview surface come up, as the window does.
     */
    private ActivityController<CameraActivity> openCamera() {
        // setup() runs create, start and resume, and visible() attaches the window. Idling the
        // main looper then runs whatever those callbacks posted before focus arrives.
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, new Intent(mApp, CameraActivity.class)).setup().visible();
        ShadowLooper.idleMainLooper();
        controller.windowFocusChanged(true);
        // The fake surface holder never announces its surface by itself, so the preview would not
        // start without this call.
        createSurface(controller.get());
        return controller;
    }

    private static void createSurface(CameraActivity camera) {
        SurfaceView preview = camera.findViewById(R.id.previewSurface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy because a callback may add or remove holder callbacks while being
        // told, which would break iteration over the live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Polls for work done off the main thread: up to 400 tries 25 ms apart, about 10 s in all. It
     * idles the main looper after each sleep so results posted back to it are delivered, and the
     * final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private Cursor media(Uri table, String path) {
        // Finds the media store row whose DATA column equals the file path and fails the test when
        // there is none. The cursor is left on that row, and the caller must close it.
        Cursor c = mApp.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private static void click(CameraActivity camera, int id) {
        // Idling after the click runs whatever the click posted to the main looper, so
        // visibilities read just afterwards reflect it.
        camera.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int visibility(CameraActivity camera, int id) {
        return camera.findViewById(id).getVisibility();
    }

    @Test
    public void aPhotoIsSavedUnderPicturesInTheMediaStoreAndShownInTheTray() throws Exception {
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity camera = controller.get();
        click(camera, R.id.photo_layout);
        // The picture is saved in the background, so the test waits for the tray frame to appear
        // rather than checking at once.
        waitFor(() -> visibility(camera, R.id.quick_share_frame) == View.VISIBLE);

        File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TechsmithFuse").listFiles();
        // One click gives one picture, so exactly one file is expected in the app's folder under
        // Pictures.
        assertEquals(1, photos.length);
        String name = photos[0].getName();
        assertTrue(name, name.startsWith("Picture_") && name.endsWith(".jpg"));
        // The back camera sits at 90 degrees, so the saved picture is turned upright.
        Bitmap saved = BitmapFactory.decodeFile(photos[0].getPath());
        // The 64 by 48 frame, after the quarter turn, is 48 wide and 64 high.
        assertEquals(48, saved.getWidth());
        assertEquals(64, saved.getHeight());

        Cursor row = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photos[0].getPath());
        assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        assertEquals("1", ((TextView) camera.findViewById(R.id.quick_share_count)).getText().toString());
        assertNotNull(((ImageView) camera.findViewById(R.id.imageview_quicklaunch)).getDrawable());
        assertEquals("I" + row.getLong(row.getColumnIndex(MediaStore.MediaColumns._ID)),
                ((FuseApplication) mApp).getPrefs().mQuickShare);
        row.close();

        // Tapping the tray opens the picture for annotation.
        click(camera, R.id.imageview_quicklaunch);
        // The click on the tray thumbnail starts the annotation screen; the shadow records that
        // intent instead of launching it.
        Intent annotate = shadowOf(camera).getNextStartedActivity();
        assertEquals(AnnotationActivity.class.getName(), annotate.getComponent().getClassName());
        ArrayList<GalleryItem> items = annotate.getParcelableArrayListExtra("GALLERY_ITEMS");
        assertEquals(photos[0].getPath(), items.get(0).fileLocation);

        // The tray is kept for the next time the camera screen opens.
        controller.pause().stop().destroy();
        // The first screen is destroyed before a new one opens, so the count shown here comes from
        // kept state rather than from the old screen's views.
        CameraActivity again = openCamera().get();
        waitFor(() -> visibility(again, R.id.quick_share_frame) == View.VISIBLE);
        assertEquals("1", ((TextView) again.findViewById(R.id.quick_share_count)).getText().toString());
        System.out.println("Camera: photo saved as " + photos[0] + ", in the media store and the tray");
    }

    @Test
    public void aPhotoThatCannotBeSavedLeavesTheCameraReadyForTheNextOne() throws Exception {
        // A file stands where the photo folder should be.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TechsmithFuse");
        // createNewFile puts an ordinary file at the folder's path, so the folder can't be made
        // and the first save fails.
        assertTrue(folder.createNewFile());
        CameraActivity camera = openCamera().get();
        click(camera, R.id.photo_layout);
        // The shadow stopped the preview on taking the picture, so a running preview again is the
        // sign that the failed shot is over.
        waitFor(() -> shadowOf(camera.getCameraManager().getCamera()).isPreviewing());
        assertEquals(View.INVISIBLE, visibility(camera, R.id.quick_share_frame));

        assertTrue(folder.delete());
        // A media store that takes no new item leaves the photo out of the tray.
        TestMediaStore.install(RefusingMediaStore.class);
        click(camera, R.id.photo_layout);
        waitFor(() -> shadowOf(camera.getCameraManager().getCamera()).isPreviewing());
        assertEquals(View.INVISIBLE, visibility(camera, R.id.quick_share_frame));

        TestMediaStore.install();
        click(camera, R.id.photo_layout);
        waitFor(() -> visibility(camera, R.id.quick_share_frame) == View.VISIBLE);
        // Two files: the second photo was written but left out by the refusing store, and the
        // third was saved fully; the first never reached disk.
        assertEquals(2, folder.listFiles().length);
    }

    /** A media store whose inserts fail, as on storage that the system can't write. */
    public static class RefusingMediaStore extends TestMediaStore {
        /**
         * Returning null from insert is how a provider reports that no row was made.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void aCameraHeldByAnotherAppTakesNoPictureAndNoVideo() {
        ShadowJpegCamera.sHeldElsewhere = true;
        CameraActivity camera = openCamera().get();
        // With the open refused, the screen holds no camera, and both capture buttons are pressed
        // without one.
        assertNull(camera.getCameraManager().getCamera());
        click(camera, R.id.photo_layout);
        // No save is attempted, so the picture folder is never created.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TechsmithFuse").exists());
        click(camera, R.id.video_layout);
        assertEquals(mApp.getString(R.string.could_not_initialize_video_recorder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPausedRecordingKeepsOnlyItsRecordedPartsAndReachesTheMediaStoreAndTheTray() throws Exception {
        CameraActivity camera = openCamera().get();
        // Starting a recording adds one row to the pause segment database. Its CurrentFilepath is
        // where the recorder writes, and its FinalFilepath is where the joined video will go.
        click(camera, R.id.video_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.recording_layout));
        assertEquals(View.VISIBLE, visibility(camera, R.id.timer_layout));
        List<PauseSegmentDatabase.VideoFileData> videos = PauseSegmentDatabase.getInstance(mApp).getAllVideoDataInVideoTable();
        assertEquals(1, videos.size());
        String recording = videos.get(0).CurrentFilepath;
        String result = videos.get(0).FinalFilepath;
        assertTrue(result, result.startsWith(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TechsmithFuse/Video_").getPath()));
        // What the device's encoder writes meanwhile: 3 s of video and sound.
        VideoSplitterTest.writeRecording(new File(recording));
        // Pause and done wait for the first second.
        click(camera, R.id.pause_layout);
        click(camera, R.id.done_layout);
        // Both clicks came inside the first second, so the screen is still recording with pause
        // offered.
        assertEquals(View.VISIBLE, visibility(camera, R.id.pause_layout));
        assertEquals(View.VISIBLE, visibility(camera, R.id.recording_layout));

        // 1100 ms passes the one-second lock; the 700 ms paused and the 300 ms after resuming then
        // mark out the parts to keep.
        Thread.sleep(1100);
        click(camera, R.id.pause_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.resume_layout));
        assertEquals(View.GONE, visibility(camera, R.id.pause_layout));
        Thread.sleep(700);
        click(camera, R.id.resume_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.pause_layout));
        Thread.sleep(300);
        click(camera, R.id.done_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.camera_layout));
        assertEquals(View.GONE, visibility(camera, R.id.recording_layout));

        // The join runs in the background; it is done once the result file exists and the tray
        // preference names a video.
        waitFor(() -> new File(result).exists() && ((FuseApplication) mApp).getPrefs().mQuickShare.startsWith("V"));
        // The raw recording is deleted once it has been joined.
        assertFalse(new File(recording).exists());
        Cursor row = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, result);
        assertEquals("video/mp4", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        assertEquals("V" + row.getLong(row.getColumnIndex(MediaStore.MediaColumns._ID)), ((FuseApplication) mApp).getPrefs().mQuickShare);
        row.close();
        // The first second and more, then what followed the resume from its key frame on: the
        // paused part of the 3 s written is left out.
        Movie joined = MovieCreator.build(result);
        int frames = 0;
        for (Track track : joined.getTracks()) {
            if (track.getHandler().equals("vide")) {
                frames = track.getSamples().size();
            }
        }
        // The 3 s recording holds 90 frames at 30 per second. Keeping the whole first second gives
        // at least 30 frames, and dropping the paused part leaves fewer than 90.
        assertTrue("frames: " + frames, frames >= 30 && frames < 90);
        System.out.println("Camera: paused recording joined into " + result + " (" + frames + " of 90 frames)");
    }

    @Test
    public void aRecordingStartedWithThePhoneLyingFlatGoesOnWhenItIsPickedUp() throws Exception {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the screen opens, so the screen can find it when it
        // looks for sensors.
        shadowOf(sensors).addSensor(accelerometer);
        CameraActivity camera = openCamera().get();
        click(camera, R.id.video_layout);
        PauseSegmentDatabase.VideoFileData video = PauseSegmentDatabase.getInstance(mApp).getAllVideoDataInVideoTable().get(0);
        VideoSplitterTest.writeRecording(new File(video.CurrentFilepath));
        // Lying flat, the phone has reported no orientation yet; held up, it does.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.8f, 0f}).build());

        // Waits out the first second, during which done is ignored.
        Thread.sleep(1100);
        click(camera, R.id.done_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.camera_layout));
        // Done still ends the recording and the join still produces the final file, though the
        // orientation changed during recording.
        waitFor(() -> new File(video.FinalFilepath).exists());
    }

    @Test
    public void cancelIsIgnoredInTheFirstSecondThenDiscardsTheRecording() throws Exception {
        CameraActivity camera = openCamera().get();
        click(camera, R.id.video_layout);
        String recording = PauseSegmentDatabase.getInstance(mApp).getAllVideoDataInVideoTable().get(0).CurrentFilepath;
        VideoSplitterTest.writeRecording(new File(recording));
        // Cancel inside the first second is ignored, so the recording goes on.
        click(camera, R.id.cancel_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.recording_layout));

        Thread.sleep(1100);
        click(camera, R.id.cancel_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.camera_layout));
        // The second cancel deletes the recorded file and its database row and leaves the tray
        // preference empty.
        assertFalse(new File(recording).exists());
        assertTrue(PauseSegmentDatabase.getInstance(mApp).getAllVideoDataInVideoTable().isEmpty());
        assertEquals("", ((FuseApplication) mApp).getPrefs().mQuickShare);
    }

    @Test
    public void turningHdOnWarnsOfItsLengthLimitAndIsKept() {
        CameraActivity camera = openCamera().get();
        // The toggle shows a warning dialog and stores the HD choice in the preferences at once.
        click(camera, R.id.hd_toggle);
        DialogFragment warning = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("hd_length_warning");
        assertTrue(warning.getDialog().isShowing());
        assertEquals("HD videos stop recording after 15 minutes.",
                ((TextView) warning.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(((FuseApplication) mApp).getPrefs().mHDVideoOn);

        // A fresh screen reads the kept preference and shows the toggle checked.
        CameraActivity again = openCamera().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.hd_toggle)).isChecked());
    }

    @Test
    public void lowStorageStopsTheRecordingAndSaysSo() throws Exception {
        CameraActivity camera = openCamera().get();
        click(camera, R.id.video_layout);
        assertEquals(View.VISIBLE, visibility(camera, R.id.recording_layout));
        PauseSegmentDatabase.VideoFileData video = PauseSegmentDatabase.getInstance(mApp).getAllVideoDataInVideoTable().get(0);
        VideoSplitterTest.writeRecording(new File(video.CurrentFilepath));
        // A paused recording, so that stopping it splits it.
        Thread.sleep(1100);
        // Pausing and resuming makes this a recording of parts, so stopping it needs a split.
        click(camera, R.id.pause_layout);
        click(camera, R.id.resume_layout);
        // No room left, under the 20 MB the recorder needs and what the split needs.
        ShadowStatFs.registerStats(sharedStorage(), 0, 0, 0);
        // The recorder checks the free space every second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second of looper time runs the space check, which finds no room, ends the recording
        // and returns to the camera layout.
        assertEquals(View.VISIBLE, visibility(camera, R.id.camera_layout));
        DialogFragment warning = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("out_of_space_warning");
        assertTrue(warning.getDialog().isShowing());
        // The split finds no room for the joined video, and its notice says so.
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 65 comes from the split; the test waits for it because the split runs in
        // the background.
        waitFor(() -> shadowOf(notifications).getNotification(65) != null);
        Notification notice = shadowOf(notifications).getNotification(65);
        assertEquals(mApp.getString(R.string.not_enough_space_title), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.not_enough_space_body), notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The recording is kept for the split to be retried at the next start; the database outlives
        // this test, so the row is removed here.
        PauseSegmentDatabase.getInstance(mApp).removeVideo(video.DatabaseId);
    }

    @Test
    public void torchFollowsItsToggleAcrossTheFrontAndBackCameras() {
        // The back camera has a torch; the front one has none.
        Camera.open(0).getParameters().set("flash-mode-values", "off,torch");
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity camera = controller.get();
        assertEquals(View.VISIBLE, visibility(camera, R.id.camera_toggle));
        assertEquals(View.VISIBLE, visibility(camera, R.id.torch_toggle));
        // The back camera, id 0, is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        click(camera, R.id.torch_toggle);
        // The torch toggle sets torch flash mode on the camera that is open.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getCameraManager().getCamera().getParameters().getFlashMode());

        click(camera, R.id.camera_toggle);
        // Switching opens the front camera, which lists no torch mode, so the torch toggle is
        // hidden.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, visibility(camera, R.id.torch_toggle));

        // Turning the phone rebuilds the screen on the same camera, torch still chosen.
        controller.recreate();
        // recreate builds a new activity, so the test fetches it again and creates its surface
        // again.
        camera = controller.get();
        Camera.open(0); // so that the check below sees the camera the new screen opens
        createSurface(camera);
        // The new screen reopens camera 1 rather than the back one, so the chosen camera survives
        // recreation.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        click(camera, R.id.camera_toggle);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Back on camera 0 the torch is on again, because the toggle's state was kept through the
        // front camera and the recreation.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getCameraManager().getCamera().getParameters().getFlashMode());
    }

    @Test
    public void aPhoneWithOneCameraOffersNoSwitch() {
        // Drops setUp's two cameras so that only a back camera, id 0, remains.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraActivity camera = openCamera().get();
        assertEquals(View.INVISIBLE, visibility(camera, R.id.camera_toggle));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void onboardingCardsShowOnTheFirstRunOnly() {
        ActivityController<CameraActivity> first = openCamera();
        DialogFragment onboarding = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("onboarding");
        // On the first run the onboarding dialog is showing, and its title is the camera card's.
        assertTrue(onboarding.getDialog().isShowing());
        assertEquals(mApp.getString(R.string.onboarding_camera_title),
                ((TextView) onboarding.getDialog().findViewById(android.R.id.title)).getText().toString());
        // button1 is the dialog's positive button; clicking it and idling dismisses the dialog and
        // removes its fragment.
        assertTrue(onboarding.getDialog().findViewById(android.R.id.button1).performClick());
        ShadowLooper.idleMainLooper();
        assertNull(first.get().getSupportFragmentManager().findFragmentByTag("onboarding"));

        // A second open finds the onboarding already seen and shows no cards.
        CameraActivity again = openCamera().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("onboarding"));
    }

    @Test
    public void theDebugSettingShowsTheCameraDetailsOverThePreview() {
        CameraActivity plain = openCamera().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) plain.findViewById(R.id.previewSurface)).getFakeSurfaceHolder();
        // Reporting a 640 by 480 surface lays out the preview; without the debug setting the
        // overlay stays empty.
        holder.emitSurfaceChanged(0, 640, 480);
        assertEquals(0, ((ViewGroup) plain.findViewById(R.id.debugFrame)).getChildCount());

        DebugSettingsActivity settings = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        // Clicking the debug screen's switch turns the overlay on for screens opened afterwards.
        settings.findViewById(R.id.showRecorderDebug).performClick();
        CameraActivity camera = openCamera().get();
        shadowOf((SurfaceView) camera.findViewById(R.id.previewSurface)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        ViewGroup overlay = camera.findViewById(R.id.debugFrame);
        assertEquals(1, overlay.getChildCount());
        String details = ((TextView) overlay.getChildAt(0)).getText().toString();
        // With setUp's two cameras and the back one open first, the details name camera 0, both
        // cameras present and the back one in use.
        assertTrue(details, details.contains("CamID:0, HasBothCams:true, UsingBackCam:true"));
    }
}
