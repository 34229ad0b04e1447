/*
 * Robolectric tests for the gallery's library grid, tab swipes, import, multi-select send and
 * delete, and restored selection, all run against a test media store installed before each test.
 * addMedia writes a real file under public storage and inserts its media store record, returning
 * that record's URI for use as a picker result. openGallery keeps the controller so that
 * closeGallery can destroy the screen after each test. Loads and thumbnails finish off the main
 * thread, so await polls the main looper until a condition holds. cells waits for exactly the
 * expected number of item cells, and tapAction presses a button of the selection mode by its text.
 */
package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.apps.fuse.Annotation.AnnotationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * mPictures and mMovies are the public Pictures and Movies folders that each test's files are
     * placed under.
     */
    private File mPictures;
    private File mMovies;
    /**
     * Set by openGallery or by a test that rebuilds the screen; it stays null when a test opens no
     * gallery, which closeGallery checks.
     */
    private ActivityController<GalleryActivity> mController;

    @Before
    public void installMediaStore() throws IOException {
        // This runs before each test, so the test media store is installed before any media is
        // added or any gallery opens.
        TestMediaStore.install();
        mPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        mMovies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /**
     * A file on the device's storage, registered in the media store as the camera or the scanner
     * registers it; images are real JPEGs of one colour.
     */
    static Uri addMedia(File dir, String name, String mimeType, long dateAdded, int colour) throws IOException {
        File file = new File(dir, name);
        // Creates folders such as the app's own folder when they don't exist yet; the boolean
        // result is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (mimeType.startsWith("image")) {
                // An 80 by 60 image lets a test check a thumbnail's width of 80 and its centre
                // pixel at (40, 30).
                Bitmap image = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
                image.eraseColor(colour);
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // Other types get only eight fixed bytes; no video is encoded, so only the
                // record's metadata describes it.
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            }
        }
        ContentValues values = new ContentValues();
        // The DATA column holds the file's path, which gallery items carry as fileLocation.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        // Records go to the images table unless the type is a video. Videos also get a duration of
        // 65000 ms, which the grid shows as "01:05" (65 s is 1 min 5 s).
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (mimeType.startsWith("video")) {
            values.put(MediaStore.Video.Media.DURATION, 65000);
            table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        // Returns the content URI of the new row, which tests pass back as the items a picker
        // chose.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /**
     * Host: Robolectric keeps a test's activities attached after it ends, so thumbnails that land
     * later would lay out a screen whose resources are gone; the screen is closed at the end.
     */
    private GalleryActivity openGallery() {
        // setup() takes the activity through create, start and resume.
        mController = Robolectric.buildActivity(GalleryActivity.class).setup();
        return mController.get();
    }

    @After
    public void closeGallery() {
        if (mController != null) {
            // Takes the screen down through pause, stop and destroy, so work that lands after the
            // test has no screen to lay out.
            mController.pause().stop().destroy();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Allows up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so
        // results posted from other threads reach the views. The final assert fails the test if
        // the condition still doesn't hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The grid's cells in order, once the library shows count of them.
     */
    static List<GalleryItemView> cells(GalleryActivity gallery, int count) throws InterruptedException {
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        // Holds when child count-1 is an item cell and the child after it, if any, is not. With
        // count 2, a grid still showing 3 item cells keeps waiting, for example until a delete
        // takes one away.
        await(() -> grid.getChildCount() >= count && grid.getChildAt(count - 1) instanceof GalleryItemView
                && (count == grid.getChildCount() || !(grid.getChildAt(count) instanceof GalleryItemView)));
        List<GalleryItemView> cells = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            cells.add((GalleryItemView) grid.getChildAt(i));
        }
        return cells;
    }

    /**
     * Selects the grid's first two items and sends them on, to the mark-up screen.
     */
    static void sendFirstTwo(GalleryActivity gallery) throws InterruptedException {
        List<GalleryItemView> cells = cells(gallery, 2);
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        // The long press starts multi-select mode with cell 0 selected, and the tap that follows
        // adds cell 1 to the selection.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cells.get(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(cells.get(1), 1, grid.getItemIdAtPosition(1));
        tapAction(gallery, R.string.menu_send);
    }

    static List<String> files(List<GalleryItemView> cells) {
        List<String> files = new ArrayList<>();
        for (GalleryItemView cell : cells) {
            // Only the file name is kept, so expectations don't depend on where storage lives.
            files.add(new File(cell.getItem().fileLocation).getName());
        }
        return files;
    }

    @Test
    public void theLibraryTabListsTheAppsPhotosAndVideosNewestFirstWithThumbnailsAndOpensOne() throws Exception {
        File appPictures = new File(mPictures, FuseApplication.APP_DIRECTORY);
        // Dates 100 to 500. Only the JPEG and MP4 files in the app's folders should be listed: the
        // Camera photo and the GIF are left out. Newest first gives new (300), clip (200), old
        // (100).
        addMedia(appPictures, "old.jpg", "image/jpeg", 100, Color.BLUE);
        addMedia(new File(mMovies, FuseApplication.APP_DIRECTORY), "clip.mp4", "video/mp4", 200, 0);
        addMedia(appPictures, "new.jpg", "image/jpeg", 300, Color.RED);
        addMedia(new File(mPictures, "Camera"), "elsewhere.jpg", "image/jpeg", 400, Color.GREEN);
        addMedia(appPictures, "animation.gif", "image/gif", 500, Color.GREEN);

        GalleryActivity gallery = openGallery();
        List<GalleryItemView> cells = cells(gallery, 3);
        assertEquals(List.of("new.jpg", "clip.mp4", "old.jpg"), files(cells));
        // The clip's duration of 65000 ms shows as minutes and seconds.
        assertEquals("01:05", ((TextView) cells.get(1).findViewById(R.id.videoStats)).getText().toString());

        ImageView thumbnail = cells.get(0).findViewById(android.R.id.background);
        // The thumbnail is ready once a TransitionDrawable is set; its layer 1 holds the decoded
        // image.
        await(() -> thumbnail.getDrawable() instanceof TransitionDrawable);
        Drawable shown = ((TransitionDrawable) thumbnail.getDrawable()).getDrawable(1);
        Bitmap decoded = ((BitmapDrawable) shown).getBitmap();
        assertEquals(80, decoded.getWidth());
        // The centre pixel must be strongly red and hardly blue. Thresholds are used rather than
        // exact values because JPEG compression shifts the colour slightly.
        assertTrue(Color.red(decoded.getPixel(40, 30)) > 200 && Color.blue(decoded.getPixel(40, 30)) < 50);

        GridView grid = gallery.findViewById(R.id.galleryGrid);
        grid.performItemClick(cells.get(0), 0, grid.getItemIdAtPosition(0));
        // The item opens with startActivityForResult, so the intent is taken from the for-result
        // queue.
        Intent open = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(AnnotationActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<GalleryItem> items = open.getParcelableArrayListExtra(GalleryItem.EXTRA_GALLERY_ITEMS);
        assertEquals(cells.get(0).getItem().fileLocation, items.get(0).fileLocation);
        // A plain tap outside multi-select sends only the tapped item.
        assertEquals(1, items.size());
    }

    /**
     * A quick sideways drag across the grid, from fromX to toX.
     */
    private static void fling(View grid, float fromX, float toX) {
        // One gesture: a down event, four moves 10 ms apart at quarter steps, and an up at 50 ms.
        // From 400 to 50 the moves land at 312.5, 225, 137.5 and 50.
        long down = SystemClock.uptimeMillis();
        float y = 100;
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 4; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, y, 0));
        // Lets the tab change that the swipe posted run before the caller reads the grid.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the action bar button of the multi-select mode that shows this text.
     */
    static void tapAction(GalleryActivity gallery, int text) {
        // Idles first so the selection mode's action bar is built before it is searched.
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        gallery.getWindow().getDecorView().findViewsWithText(found, gallery.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may show the text, so the tap cannot land on the wrong button.
        assertEquals(1, found.size());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void importedMediaJoinsTheLibraryAndSelectedItemsAreSentOrDeleted() throws Exception {
        File appPictures = new File(mPictures, FuseApplication.APP_DIRECTORY);
        addMedia(appPictures, "a.jpg", "image/jpeg", 100, Color.BLUE);
        addMedia(appPictures, "b.jpg", "image/jpeg", 200, Color.RED);
        // The picked items sit in Camera folders with older dates, so the library does not list
        // them before the import.
        Uri pickedPhoto = addMedia(new File(mPictures, "Camera"), "picked.jpg", "image/jpeg", 50, Color.GREEN);
        Uri pickedVideo = addMedia(new File(mMovies, "Camera"), "picked.mp4", "video/mp4", 60, 0);
        GalleryActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        assertEquals(List.of("b.jpg", "a.jpg"), files(cells(gallery, 2)));

        // Import: the button asks for images and videos; the picker hands back media store items.
        gallery.findViewById(R.id.fab).performClick();
        // The button starts a chooser, and the GET_CONTENT request it wraps travels in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals(List.of("image/*", "video/*"), List.of(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Intent result = new Intent();
        // A ClipData with an empty label and two items returns both picks in one result.
        result.setClipData(ClipData.newRawUri("", pickedPhoto));
        result.getClipData().addItem(new ClipData.Item(pickedVideo));
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, result);
        // The two copies are newest, so they fill cells 0 and 1. Their order between each other is
        // not fixed, so they are looked up by MIME type.
        List<GalleryItemView> cells = cells(gallery, 4);
        Map<String, File> imported = new HashMap<>();
        for (GalleryItemView cell : cells.subList(0, 2)) {
            imported.put(cell.getItem().mimeType, new File(cell.getItem().fileLocation));
        }
        assertEquals(new File(mPictures, FuseApplication.APP_DIRECTORY), imported.get("image/jpeg").getParentFile());
        // Equal lengths show that the photo was copied in full into the app's folder.
        assertEquals(new File(mPictures, "Camera/picked.jpg").length(), imported.get("image/jpeg").length());
        assertEquals(new File(mMovies, FuseApplication.APP_DIRECTORY), imported.get("video/mp4").getParentFile());
        assertTrue(imported.get("video/mp4").getName().endsWith(".mp4"));

        // Send: a long press starts the selection, taps add to it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cells.get(0), 0, grid.getItemIdAtPosition(0));
        // With the two imports first, then b.jpg, cell 3 is a.jpg.
        grid.performItemClick(cells.get(3), 3, grid.getItemIdAtPosition(3));
        tapAction(gallery, R.string.menu_send);
        Intent send = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(AnnotationActivity.class.getName(), send.getComponent().getClassName());
        Set<String> sent = new HashSet<>();
        for (GalleryItem item : send.<GalleryItem>getParcelableArrayListExtra(GalleryItem.EXTRA_GALLERY_ITEMS)) {
            sent.add(item.fileLocation);
        }
        assertEquals(Set.of(cells.get(0).getItem().fileLocation, new File(appPictures, "a.jpg").getPath()), sent);

        // Delete, once confirmed: the files and their records go, and the library shows the rest.
        List<GalleryItem> deleted = List.of(cells.get(0).getItem(), cells.get(2).getItem());
        grid.getOnItemLongClickListener().onItemLongClick(grid, cells.get(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(cells.get(2), 2, grid.getItemIdAtPosition(2));
        tapAction(gallery, R.string.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // What stays is the other import, read from the old cells list, followed by a.jpg.
        assertEquals(List.of(files(cells).get(1), "a.jpg"), files(cells(gallery, 2)));
        for (GalleryItem item : deleted) {
            assertTrue(!new File(item.fileLocation).exists());
            // Querying each item's content URI must find no row, so the record is gone along with
            // the file.
            try (Cursor record = gallery.getContentResolver().query(item.getContentUri(), null, null, null, null)) {
                assertEquals(0, record.getCount());
            }
        }
    }

    @Test
    public void aPickedFilePathDoesNotStopTheImportOfTheOtherPickedItems() throws Exception {
        Uri pickedPhoto = addMedia(new File(mPictures, "Camera"), "picked.jpg", "image/jpeg", 50, Color.GREEN);
        GalleryActivity gallery = openGallery();
        gallery.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", Uri.fromFile(new File(mPictures, "Camera/picked.jpg"))));
        result.getClipData().addItem(new ClipData.Item(pickedPhoto));
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, result);

        // Exactly one cell appears, and it sits in the app's picture folder.
        File imported = new File(cells(gallery, 1).get(0).getItem().fileLocation);
        assertEquals(new File(mPictures, FuseApplication.APP_DIRECTORY), imported.getParentFile());
    }

    @Test
    public void theNextTabsListTheCameraRollThenTheScreenCaptures() throws Exception {
        // The test's name gives the host's storage folder its name, so it holds neither folder
        // name that the tabs filter on.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // One file goes to each tab's folder: the app folder, the camera roll with a photo and a
        // clip, and the screenshot folder.
        addMedia(new File(mPictures, FuseApplication.APP_DIRECTORY), "fuse.jpg", "image/jpeg", 100, Color.BLUE);
        addMedia(camera, "photo.jpg", "image/jpeg", 200, Color.RED);
        addMedia(camera, "clip.mp4", "video/mp4", 250, 0);
        addMedia(new File(mPictures, FuseApplication.SCREENSHOT_DIRECTORY), "shot.png", "image/png", 300, Color.GREEN);
        GalleryActivity gallery = openGallery();
        View grid = gallery.findViewById(R.id.galleryGrid);
        assertEquals(List.of("fuse.jpg"), files(cells(gallery, 1)));

        // A right-to-left swipe moves to the next tab. The camera roll lists the clip (250) before
        // the photo (200).
        fling(grid, 400, 50);
        assertEquals(List.of("clip.mp4", "photo.jpg"), files(cells(gallery, 2)));
        fling(grid, 400, 50);
        // A second swipe reaches the screen-capture tab.
        assertEquals(List.of("shot.png"), files(cells(gallery, 1)));
    }

    @Test
    public void aSelectionOutlivesTheScreenBeingRebuilt() throws Exception {
        addMedia(new File(mPictures, FuseApplication.APP_DIRECTORY), "a.jpg", "image/jpeg", 100, Color.BLUE);
        addMedia(new File(mPictures, FuseApplication.APP_DIRECTORY), "b.jpg", "image/jpeg", 200, Color.RED);
        GalleryActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        // Cells run newest first (b.jpg, then a.jpg), so this long press selects a.jpg.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cells(gallery, 2).get(1), 1, grid.getItemIdAtPosition(1));
        Bundle saved = new Bundle();
        // The state is saved before the screen is destroyed, as happens when the system rebuilds
        // it.
        mController.pause().saveInstanceState(saved).stop().destroy();

        // The rebuilt screen gets the saved bundle, and mController now points to it so
        // closeGallery takes it down.
        mController = Robolectric.buildActivity(GalleryActivity.class).setup(saved);
        gallery = mController.get();
        List<GalleryItemView> cells = cells(gallery, 2);
        // Only a.jpg in cell 1 shows the selected mark after the rebuild.
        assertEquals(View.GONE, cells.get(0).findViewById(android.R.id.selectedIcon).getVisibility());
        assertEquals(View.VISIBLE, cells.get(1).findViewById(android.R.id.selectedIcon).getVisibility());
        // Sending straight away uses the restored selection, so exactly one item, a.jpg, goes out.
        tapAction(gallery, R.string.menu_send);
        Intent send = shadowOf(gallery).getNextStartedActivityForResult().intent;
        ArrayList<GalleryItem> sent = send.getParcelableArrayListExtra(GalleryItem.EXTRA_GALLERY_ITEMS);
        assertEquals(1, sent.size());
        assertEquals("a.jpg", new File(sent.get(0).fileLocation).getName());
    }
}
