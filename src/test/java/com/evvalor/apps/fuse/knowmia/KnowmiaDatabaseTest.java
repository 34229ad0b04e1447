/*
 * Checks KnowmiaDatabase through the app's shared instance, KnowmiaDatabase.database. It covers
 * tracking new shares, attaching an upload and share URL with updateShare, reading one share back,
 * and listing shares newest first. It also checks that the cloud SDK's upload broadcasts, sent
 * synchronously through LocalBroadcastManager, change the upload stored with a share. The first
 * test's count of two relies on the database holding no other shares when it starts.
 */
package com.evvalor.apps.fuse.knowmia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.cloudsdk.storage.common.Upload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnowmiaDatabaseTest {

    @Test
    public void tracksUpdatesAndListsSharesNewestFirst() {
        // The one the app creates when it starts.
        KnowmiaDatabase db = KnowmiaDatabase.database;
        KnowmiaShare first = new KnowmiaShare("/videos/a.mp4", "A", "first", "https://base.example", null);
        KnowmiaShare second = new KnowmiaShare("/videos/b.mp4", "B", "second", "https://base.example", null);
        // trackNewShare returns the new row's id. Storing it back on the share is what lets
        // updateShare and getShareById find that row later.
        first.id = db.trackNewShare(first);
        second.id = db.trackNewShare(second);
        // Ids are positive and grow in the order the shares were tracked.
        assertTrue(first.id > 0 && second.id > first.id);

        // The upload broadcast path: the upload carries the share id and its status changes.
        Upload upload = new Upload();
        // The upload's _id is the share's id narrowed to int; that id is the link between an
        // upload and its share.
        upload._id = (int) first.id;
        upload.status = 3;
        first.upload = upload;
        first.shareURL = "https://base.example/media/1";
        db.updateShare(first);

        KnowmiaShare read = db.getShareById(upload._id);
        assertEquals("A", read.title);
        assertEquals("first", read.description);
        assertEquals("/videos/a.mp4", read.fileLocation);
        assertEquals("https://base.example", read.baseURL);
        assertEquals("https://base.example/media/1", read.shareURL);
        assertEquals(3, read.upload.status);
        assertEquals(first.id, read.upload._id);
        // Stored in GMT and read back shifted to local time: within a minute of now.
        long localNow = System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis());
        assertTrue(Math.abs(read.shareDate - localNow) < 60000);

        List<KnowmiaShare> shares = db.getShares();
        assertEquals(2, shares.size());
        assertEquals(second.id, shares.get(0).id);
        // The second share was never updated, so it reads back with no upload.
        assertNull(shares.get(0).upload);
        assertEquals(first.id, shares.get(1).id);

        // One past the newest id has no row, so the lookup returns null instead of throwing.
        assertNull(db.getShareById((int) second.id + 1));
    }

    @Test
    public void theAppKeepsEachShareInStepWithItsUploadsBroadcasts() {
        KnowmiaShare share = new KnowmiaShare("/videos/a.mp4", "A", "", "https://base.example", null);
        share.id = KnowmiaDatabase.database.trackNewShare(share);
        Upload upload = new Upload();
        upload._id = (int) share.id;
        upload.status = Upload.STATUS_IN_PROGRESS;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        // sendBroadcastSync runs the registered receivers before it returns, so the read that
        // follows already sees their change.
        broadcasts.sendBroadcastSync(new Intent("com.evvalor.android.cloudsdk.action.UPLOAD_SUCCEEDED")
                .putExtra("INITIALIZED_UPLOAD", upload.serialize()));
        // The upload was sent as in progress but is stored as completed, so the stored status
        // follows the broadcast's action, not the status it carries.
        assertEquals(Upload.STATUS_COMPLETED, KnowmiaDatabase.database.getShareById(upload._id).upload.status);

        broadcasts.sendBroadcastSync(new Intent("com.evvalor.android.cloudsdk.action.UPLOAD_CANCELED")
                .putExtra("INITIALIZED_UPLOAD", upload.serialize()));
        // A canceled upload clears the share's upload entirely.
        assertNull(KnowmiaDatabase.database.getShareById(upload._id).upload);
    }

    @Test
    public void aPermanentFailureWithoutItsUploadLeavesTheShareAsItIs() {
        KnowmiaShare share = new KnowmiaShare("/videos/a.mp4", "A", "", "https://base.example", null);
        share.id = KnowmiaDatabase.database.trackNewShare(share);
        // What the upload service sends when the upload it was given cannot be read.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("com.evvalor.android.cloudsdk.action.UPLOAD_FAILED_PERMANENTLY"));
        // The intent carries no upload, so the share keeps the null upload it has had since it was
        // tracked.
        assertNull(KnowmiaDatabase.database.getShareById((int) share.id).upload);
    }
}
