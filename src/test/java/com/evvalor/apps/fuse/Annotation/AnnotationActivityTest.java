/*
 * Tests the annotation screen end to end under Robolectric. Helpers write real JPEGs to public
 * storage, build gallery items from single-row media cursors, and launch the activity with its own
 * launch intent. Drawing is simulated by dispatching raw multi-pointer MotionEvents to the image's
 * touch view, and saved results are checked by decoding the file. The sending tests start
 * in-process DesktopReceiver servers and scan their codes through BarcodeCaptureActivityTest's
 * helpers. They then run the started UploadService by hand, polling the main looper until the
 * progress dialog goes away, and compare the received bytes with the photos.
 */
package com.evvalor.apps.fuse.Annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivityTest;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.progress.ProgressDialogFragment;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.ImageGalleryItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.TestMediaStore;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.camera.CameraActivityTest;
import com.evvalor.apps.fuse.hosts.HostListActivity;
import com.evvalor.widget.ExtendedVideoView;
import com.evvalor.widget.playback.FullScreenVideoActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import servers.DesktopReceiver;

/**
 * The mark-up screen as the gallery opens it: drawing, tools, zoom-crop and save; a video's way to
 * the full screen player; sending to a desktop app's kept or scanned server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationActivityTest {
    /**
     * row gives every cursor this id, while openAndPickSnagit inserts photos with ids PHOTO_ID,
     * PHOTO_ID + 1 and so on, to keep the rows distinct.
     */
    private static final long PHOTO_ID = 7;
    /**
     * Receivers started by a test; tearDown stops each one, including any the test has already
     * stopped itself.
     */
    private final List<DesktopReceiver> mDesktopApps = new ArrayList<>();
    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    @After
    public void tearDown() {
        mDesktopApps.forEach(DesktopReceiver::stop);
    }

    /**
     * A camera photo under Pictures/TechsmithFuse: white, with a black band down its left eighth.
     */
    private static File takePhoto() throws Exception {
        return takePhoto("photo.jpg", Color.WHITE);
    }

    /**
     * A default Paint is opaque black, so the band covers x 0 to 50, one eighth of 400. All photos
     * share one folder, so a repeated name overwrites the earlier file.
     */
    private static File takePhoto(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "TechsmithFuse/" + name);
        file.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        new Canvas(photo).drawRect(0, 0, 50, 300, new Paint());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps colours close enough for the thresholds used by isBlue, isRed and
            // the white check.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * A media store row, as the gallery's loaders read it.
     */
    private static MatrixCursor row(String path, String mimeType) {
        // DURATION is included so the same row serves both ImageGalleryItem and VideoGalleryItem;
        // moveToFirst below puts the cursor on its only row before an item reads it.
        MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Video.Media.DURATION});
        cursor.addRow(new Object[] {PHOTO_ID, path, "item", 1L, mimeType, 5000L});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * The mark-up screen started with the gallery's intent for one clicked item.
     */
    private static AnnotationActivity open(GalleryItem... items) {
        Intent intent = AnnotationActivity.getLaunchIntent(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(items)));
        AnnotationActivity activity = Robolectric.buildActivity(AnnotationActivity.class, intent).setup().get();
        // Idles the main looper so work posted during setup has run before the test looks at
        // views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static AnnotationActivity openPhoto(File... files) {
        GalleryItem[] items = new GalleryItem[files.length];
        for (int i = 0; i < files.length; i++) {
            // try-with-resources closes each cursor as soon as its item is built.
            try (MatrixCursor cursor = row(files[i].getPath(), GalleryItem.MIMETYPE_JPEG)) {
                items[i] = new ImageGalleryItem(cursor);
            }
        }
        return open(items);
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds one x,y pair per pointer. Pointer ids are the pair indices, so pointer 0 keeps
        // id 0 across down, pointer-down and move events.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments give meta state 0, button state 0, precision 1 and 1, device 0,
        // edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool once the view has handled it.
        event.recycle();
    }

    /**
     * One finger across the middle of the 320x240 picture.
     */
    private static void stroke(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 40, 120);
        // Moves in 20-pixel steps from 60 to 280, so the stroke runs from x 40 to x 280 along y
        // 120.
        for (int x = 60; x <= 280; x += 20) {
            touch(view, MotionEvent.ACTION_MOVE, x, 120);
        }
        touch(view, MotionEvent.ACTION_UP, 280, 120);
        ShadowLooper.idleMainLooper();
    }

    private static int pixel(File file, float fx, float fy) {
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // fx and fy are fractions of the saved size, so the checks hold whatever size is saved;
        // for example, 0.5,0.5 on a 400x300 image reads pixel (199, 149).
        return saved.getPixel((int) (fx * (saved.getWidth() - 1)), (int) (fy * (saved.getHeight() - 1)));
    }

    /**
     * Loose thresholds allow for JPEG compression shifting channel values.
     */
    private static boolean isBlue(int color) {
        return Color.blue(color) > 180 && Color.red(color) < 80 && Color.green(color) < 80;
    }

    private static boolean isRed(int color) {
        return Color.red(color) > 180 && Color.blue(color) < 80 && Color.green(color) < 80;
    }

    @Test
    public void drawingInAColourWithUndoRedoClearAndAZoomCropIsSavedIntoThePhoto() throws Exception {
        File file = takePhoto();
        AnnotationActivity activity = openPhoto(file);
        DrawingImageView image = activity.findViewById(R.id.imageContainer);
        View touchView = image.getTouchView();
        View undo = activity.findViewById(R.id.undo_btn);
        View clear = activity.findViewById(R.id.clear_btn);
        // The loaded bitmap keeps the photo's full width of 400.
        assertEquals(400, image.getBitmap().getWidth());
        // A faded undo button means there is nothing to undo yet.
        assertTrue(undo.getAlpha() < 1f);

        // The colour bar's blue circle, then a stroke.
        activity.findViewById(0xff0000ff).performClick();
        stroke(touchView);
        // One stroke counts as one visible object, and undo becomes fully opaque.
        assertEquals(1, image.getController().getVisibleObjectCount());
        assertEquals(1f, undo.getAlpha(), 0f);

        undo.performClick();
        assertEquals(0, image.getController().getVisibleObjectCount());
        activity.findViewById(R.id.redo_btn).performClick();
        assertEquals(1, image.getController().getVisibleObjectCount());
        clear.performClick();
        assertEquals(0, image.getController().getVisibleObjectCount());
        // Clear also empties redo, so the cleared stroke cannot come back.
        assertFalse(image.getController().canRedo());
        assertTrue(clear.getAlpha() < 1f);

        stroke(touchView);
        // Two fingers spread from the middle: zoom in, which crops the black band out of view.
        touch(touchView, MotionEvent.ACTION_DOWN, 140, 120);
        // POINTER_2_DOWN adds a second pointer at index 1. Spreading the two pointers to 100 and
        // 220 triples their distance, from 40 to 120 pixels.
        touch(touchView, MotionEvent.ACTION_POINTER_2_DOWN, 140, 120, 180, 120);
        touch(touchView, MotionEvent.ACTION_MOVE, 100, 120, 220, 120);
        touch(touchView, MotionEvent.ACTION_POINTER_2_UP, 100, 120, 220, 120);
        touch(touchView, MotionEvent.ACTION_UP, 100, 120);
        ShadowLooper.idleMainLooper();
        assertFalse(image.getScaleImageView().isScaleDefault());
        // The pinch adds no drawing object; only the second stroke is counted.
        assertEquals(1, image.getController().getVisibleObjectCount());
        assertEquals(1f, clear.getAlpha(), 0f);

        // Back saves the marked-up photo while the result code stays CANCELED.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The blue stroke crossed the middle, so the saved centre is blue.
        assertTrue(isBlue(pixel(file, 0.5f, 0.5f)));
        // The left edge is the photo's white middle: the black band was cropped off.
        assertTrue(Color.red(pixel(file, 0f, 0.2f)) > 200);
        // The folder still holds one file, so the save wrote over the photo rather than adding a
        // copy.
        assertEquals(1, file.getParentFile().list().length);
    }

    @Test
    public void aPhotoFromOutsideTheLibraryComesBackMarkedUp() throws Exception {
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shared/photo.jpg");
        shared.getParentFile().mkdirs();
        // Moves the photo out of the folder that takePhoto writes to.
        assertTrue(takePhoto().renameTo(shared));
        // A media store that takes no row for the marked-up copy leaves the photo as it was.
        TestMediaStore.install(CameraActivityTest.RefusingMediaStore.class);
        AnnotationActivity refused = openPhoto(shared);
        stroke(((DrawingImageView) refused.findViewById(R.id.imageContainer)).getTouchView());
        refused.onBackPressed();
        // GALLERY_ITEMS is the result key read here for the returned items.
        ArrayList<GalleryItem> kept = shadowOf(refused).getResultIntent().getParcelableArrayListExtra("GALLERY_ITEMS");
        assertEquals(shared.getPath(), kept.get(0).fileLocation);

        // Reinstalling the default store replaces the refusing one before the second run.
        TestMediaStore.install();
        AnnotationActivity activity = openPhoto(shared);
        stroke(((DrawingImageView) activity.findViewById(R.id.imageContainer)).getTouchView());

        activity.onBackPressed();

        ArrayList<GalleryItem> items = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("GALLERY_ITEMS");
        // No colour is picked here, so the stroke in the file the result points at must come out
        // red.
        assertTrue(isRed(pixel(new File(items.get(0).fileLocation), 0.5f, 0.5f)));
    }

    @Test
    public void aVideoShowsItsPlayButtonWhichPlaysItFullScreenReplaysItAtTheEndAndClosesOnAnError() throws Exception {
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        AnnotationActivity annotation;
        try (MatrixCursor cursor = row(clip.getPath(), GalleryItem.MIMETYPE_MP4)) {
            annotation = open(new VideoGalleryItem(cursor));
        }
        // A video shows no drawing toolbar, only the play glyph.
        assertEquals(View.GONE, annotation.findViewById(R.id.annotation_toolbar).getVisibility());
        assertEquals(View.VISIBLE, annotation.findViewById(R.id.play_glyph).getVisibility());

        annotation.findViewById(R.id.video_icon_layout).performClick();
        Intent play = shadowOf(annotation).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), play.getComponent().getClassName());

        FullScreenVideoActivity player = Robolectric.buildActivity(FullScreenVideoActivity.class, play).setup().get();
        ExtendedVideoView video = player.findViewById(com.evvalor.widget.R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(clip.getPath(), shadow.getVideoURIString());
        // Registers a 5000 ms clip for this path, since the shadow MediaPlayer rejects
        // setDataSource for a source it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(clip.getPath());
        // Nothing really plays, so the prepared and seek-complete callbacks are invoked by hand to
        // bring the view to START.
        shadow.getOnPreparedListener().onPrepared(mediaPlayer);
        shadowOf(mediaPlayer).invokeSeekCompleteListener();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        shadow.getOnCompletionListener().onCompletion(mediaPlayer);
        View replay = player.findViewById(com.evvalor.widget.R.id.replay_button_explore);
        assertEquals(View.VISIBLE, replay.getVisibility());
        // Pausing first means the START checked below comes from the replay click itself.
        video.pause();
        replay.performClick();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, replay.getVisibility());

        // A video the player cannot play: the error dialog's OK closes the player.
        shadow.getOnErrorListener().onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();
        // The error dialog is the newest dialog Robolectric has recorded.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
        assertTrue(player.isFinishing());
    }

    /**
     * A desktop app's receiver on this machine, whose QR code is of version 1 (HTTP) or 2 (HTTPS).
     */
    private DesktopReceiver startDesktopApp(String version) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("version", version);
        // Each receiver gets its own fresh folder and QR code file from the TemporaryFolder rule,
        // which deletes them after the test.
        settings.setProperty("folder", mTemp.newFolder().getPath());
        settings.setProperty("qrCodeFile", mTemp.newFile().getPath());
        mDesktopApps.add(DesktopReceiver.start(settings));
        // Returns the receiver just added, which is now tracked for tearDown.
        return mDesktopApps.get(mDesktopApps.size() - 1);
    }

    /**
     * Puts the photos in the media store, opens them on Wi-Fi as the gallery does, and picks Snagit.
     */
    private AnnotationActivity openAndPickSnagit(Application app, File... files) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestMediaStore.install();
        for (int i = 0; i < files.length; i++) {
            ContentValues photo = new ContentValues();
            photo.put(BaseColumns._ID, PHOTO_ID + i);
            photo.put(MediaStore.MediaColumns.DATA, files[i].getPath());
            photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        }
        AnnotationActivity activity = openPhoto(files);
        // A stroke is drawn before sharing; the kept-server test later finds it red in the
        // received file.
        stroke(((DrawingImageView) activity.findViewById(R.id.imageContainer)).getTouchView());
        shadowOf(activity).clickMenuItem(R.id.share_annotation);
        activity.findViewById(R.id.sendToSnagitButton).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Picks the first kept server from the Snagit strip.
     */
    private AnnotationActivity sendToKeptServer(Application app, File file) throws IOException {
        AnnotationActivity activity = openAndPickSnagit(app, file);
        // The strip is the device list's first child, and its first child is the button clicked
        // for the first kept server.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.horizontalDeviceList)).getChildAt(0);
        strip.getChildAt(0).performClick();
        return activity;
    }

    /**
     * Shows the desktop app's QR code picture to the scanner that from has started, and hands its result back.
     */
    private static void scanCode(Activity from, DesktopReceiver desk) {
        scanCode(from, desk.qrCodeFile);
    }

    private static void scanCode(Activity from, File qrCodeFile) {
        // Takes the scanner intent the activity started for a result and runs a real scan over the
        // code picture. It then feeds the scanner's result code and intent back to the starting
        // activity.
        Intent scan = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        BarcodeCaptureActivity scanner = BarcodeCaptureActivityTest.open(scan);
        BarcodeCaptureActivityTest.show(scanner, BitmapFactory.decodeFile(qrCodeFile.getPath()));
        shadowOf(from).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * Runs the main looper until the network's answers have been handled and started gives a result.
     */
    private static <T> T waitFor(Supplier<T> started) throws InterruptedException {
        T result = null;
        // Polls up to 250 times at 20 ms each, about five seconds, idling the main looper each
        // time so that callbacks posted from network threads run. A supplier that stays null fails
        // the assertion below.
        for (int i = 0; i < 250 && result == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            result = started.get();
        }
        assertNotNull(result);
        return result;
    }

    /**
     * Runs the started upload as Android would, while the screen's progress dialog follows it to the end.
     */
    private static void runUpload(AnnotationActivity activity, Intent upload) throws InterruptedException {
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // Finds the progress dialog by type among the activity's fragments; get throws if none was
        // added.
        ProgressDialogFragment progress = (ProgressDialogFragment) activity.getFragmentManager().getFragments()
                .stream().filter(f -> f instanceof ProgressDialogFragment).findFirst().get();
        assertTrue(progress.getDialog().isShowing());
        // Robolectric does not run started services, so the upload service is created and started
        // here with start id 1.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // Returning null while the fragment is still added keeps waitFor polling; the dialog's
        // removal marks the end of the upload.
        waitFor(() -> progress.isAdded() ? null : true);
    }

    /**
     * Sends to the receiver started here, or, when its QR code picture and folder are given
     * (-Dreceiver.qrCodeFile=... -Dreceiver.folder=...), to the one the README's command started.
     */
    @Test
    public void twoPhotosSentToADesktopAppWhoseCodeIsScannedArriveWholeInItsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without a receiver.qrCodeFile property the test starts its own version 2 receiver.
        // Otherwise it uses the given picture and also needs receiver.folder, since Paths.get
        // throws on null.
        String givenCode = System.getProperty("receiver.qrCodeFile");
        DesktopReceiver desk = givenCode == null ? startDesktopApp("2") : null;
        File qrCodeFile = desk != null ? desk.qrCodeFile : new File(givenCode);
        Path folder = desk != null ? desk.folder : Paths.get(System.getProperty("receiver.folder"));
        File[] photos = {takePhoto("one.jpg", Color.WHITE), takePhoto("two.jpg", Color.YELLOW)};

        // No server is kept yet: the desktop app's card offers to connect, which opens the scanner.
        AnnotationActivity activity = openAndPickSnagit(app, photos);
        // With no server kept, picking the target shows this support fragment tagged dialog.
        DialogFragment card = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        card.getDialog().findViewById(R.id.marketingConnect).performClick();
        scanCode(activity, qrCodeFile);

        runUpload(activity, waitFor(() -> shadowOf(app).getNextStartedService()));
        for (File photo : photos) {
            // Each photo must arrive byte for byte, under its own file name, in the receiver's
            // folder.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(folder.resolve(photo.getName())));
        }
        // The scanned server is kept exactly once.
        assertEquals(1, ShareTarget.SNAGIT.getServers(app).size());
    }

    @Test
    public void aServerKeptInSettingsGetsTheNextMarkedUpPhotoWithoutScanning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = takePhoto();
        DesktopReceiver desk = startDesktopApp("1");
        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class,
                new Intent().putExtra(UploadService.EXTRA_SHARE_TARGET, ShareTarget.SNAGIT)).setup().get();
        // An empty RoboMenuItem selects the host list's option, after which scanCode expects the
        // scanner to have been started for a result.
        hosts.onOptionsItemSelected(new RoboMenuItem());
        scanCode(hosts, desk);

        AnnotationActivity activity = sendToKeptServer(app, file);

        runUpload(activity, waitFor(() -> shadowOf(app).getNextStartedService()));
        byte[] received = Files.readAllBytes(desk.folder.resolve(file.getName()));
        // The received bytes equal the saved file, whose centre the stroke turned red.
        assertArrayEquals(Files.readAllBytes(file.toPath()), received);
        Bitmap picture = BitmapFactory.decodeByteArray(received, 0, received.length);
        assertTrue(isRed(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
    }

    @Test
    public void aKeptServerThatIsGoneOpensTheScannerWhoseServerGetsTheUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = takePhoto();
        DesktopReceiver gone = startDesktopApp("1");
        // Stopping the receiver leaves a server in the store that no longer answers.
        gone.stop();
        DesktopReceiver desk = startDesktopApp("1");

        // The stopped receiver's QR text is kept directly, without scanning.
        ShareTarget.SNAGIT.addServer(app, Server.fromString(gone.qrCode));
        AnnotationActivity activity = sendToKeptServer(app, file);

        // The failed send must start the scanner for a result, and no upload service before the
        // scan.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedService());
        scanCode(activity, desk);
        Intent upload = waitFor(() -> shadowOf(app).getNextStartedService());
        // The upload goes to the newly scanned server, not the stopped one.
        assertEquals(Server.fromString(desk.qrCode), upload.getSerializableExtra(UploadService.EXTRA_SERVER));
    }
}
