/*
 * Checks how AcceptSharesActivity handles one item shared by another app. share builds the
 * ACTION_SEND intent, asserts that the package manager resolves it to this activity alone, and
 * launches it. assertOpened then expects the activity to finish after starting the annotation
 * screen and then the gallery, both for that one item. TestMediaStore is installed before each
 * test so shared content URIs and file paths can be matched to media rows. A file path with no row
 * goes to the media scanner instead, and nothing opens.
 */
package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.evvalor.apps.fuse.Annotation.AnnotationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcceptSharesActivityTest {
    private Application mApp;
    private File mPictures;

    @Before
    public void installMediaStore() throws IOException {
        TestMediaStore.install();
        mApp = RuntimeEnvironment.getApplication();
        mPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The share as another app sends it, delivered to the activity that Android picks for it.
     */
    private AcceptSharesActivity share(String mimeType, Uri stream) {
        // setPackage limits resolution to this app's activities, and the read grant is set as a
        // sending app would set it for a content URI.
        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, stream)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setPackage(mApp.getPackageName());
        List<ResolveInfo> receivers = mApp.getPackageManager().queryIntentActivities(send, 0);
        // Exactly one match shows that this app's manifest sends this MIME type to
        // AcceptSharesActivity and to nothing else.
        assertEquals(1, receivers.size());
        assertEquals(AcceptSharesActivity.class.getName(), receivers.get(0).activityInfo.name);
        return Robolectric.buildActivity(AcceptSharesActivity.class, send).setup().get();
    }

    /**
     * The shared item goes to the library and straight on to the mark-up screen.
     */
    private GalleryItem assertOpened(AcceptSharesActivity accept, String path) {
        assertTrue(accept.isFinishing());
        // Started activities queue on the application in order, so the mark-up screen must come
        // first and the library second.
        Intent markUp = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AnnotationActivity.class.getName(), markUp.getComponent().getClassName());
        ArrayList<GalleryItem> items = markUp.getParcelableArrayListExtra(GalleryItem.EXTRA_GALLERY_ITEMS);
        assertEquals(1, items.size());
        assertEquals(path, items.get(0).fileLocation);
        Intent library = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(path, library.<GalleryItem>getParcelableExtra(GalleryItem.EXTRA_GALLERY_ITEM).fileLocation);
        return items.get(0);
    }

    @Test
    public void aVideoSharedFromAnotherAppOpensInTheLibraryAndTheMarkUpScreen() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The content URI returned here, not a file path, is what gets shared.
        Uri video = GalleryActivityTest.addMedia(new File(movies, "Camera"), "trip.mp4", "video/mp4", 100, 0);

        AcceptSharesActivity accept = share("video/mp4", video);

        GalleryItem opened = assertOpened(accept, new File(movies, "Camera/trip.mp4").getPath());
        assertEquals(65000, ((VideoGalleryItem) opened).duration);
    }

    @Test
    public void aSharedFilePathIsLookedUpInTheMediaStoreOrHandedToTheMediaScanner() throws Exception {
        GalleryActivityTest.addMedia(new File(mPictures, "Shared"), "known.jpg", "image/jpeg", 100, Color.RED);
        File known = new File(mPictures, "Shared/known.jpg");
        // A file URI whose path has a media row is matched to that row and opened.
        assertOpened(share("image/jpeg", Uri.fromFile(known)), known.getPath());

        File unknown = new File(mPictures, "Shared/unknown.jpg");
        AcceptSharesActivity accept = share("image/jpeg", Uri.fromFile(unknown));
        assertTrue(accept.isFinishing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(unknown.getPath()));
        // unknown.jpg has no row, so its path only reaches the media scanner and no activity
        // starts.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
