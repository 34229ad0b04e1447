/*
 * Drives CloudUploadService through a finish-upload intent against faked HTTP connections. The
 * file's info reply says which chunks the server already holds; the service is expected to send
 * only the missing ones, read the info again, post completion, run the dependency carried in the
 * intent and broadcast success locally. Dependencies record their runs in a static list, because
 * the service runs the objects taken from the intent rather than ones the test holds. The shared
 * chunk size and faked connections are restored after each test.
 */
package com.evvalor.android.cloudsdk.storage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.evvalor.android.cloudsdk.authentication.AuthProviderFactory;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.CloudStorage;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.transport.FakeAuthProvider;
import com.evvalor.cloudsdk.transport.FakeConnection;
import com.evvalor.cloudsdk.transport.HttpConnectionFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudUploadServiceTest {
    /**
     * The configured chunk size is captured once at class load so tearDown can put back what the
     * test changes.
     */
    private static final int CHUNK_SIZE = CloudStorage.getInstance().getFileChunkSize();
    /**
     * Synchronized because CreateMedia.execute may run on the service's worker thread while the
     * test thread reads the list.
     */
    private static final List<String> sCreatedMedia = Collections.synchronizedList(new ArrayList<String>());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Resetting the faked connections and the chunk size undoes the static state this test
        // changes.
        HttpConnectionFactory.resetFakedConnections();
        CloudStorage.getInstance().setFileChunkSize(CHUNK_SIZE);
    }

    @Test
    public void finishingAnInitializedUploadSendsTheMissingChunksCompletesAndRunsTheDependencies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // Ten bytes with a chunk size of 4 split into chunk 0 (0123), chunk 1 (4567) and chunk 2
        // (89); the first info reply says chunk 1 is stored, so only chunks 0 and 2 should be
        // sent.
        CloudStorage.getInstance().setFileChunkSize(4);
        Upload upload = new Upload();
        upload._id = 7;
        upload.guid = "f-1";
        upload.localPath = file.getPath();
        // Two queued replies, used in order: first only chunk 1 present, then all three with the
        // last 2 bytes long, read after the missing chunks are sent and still marked incomplete.
        FakeConnection info = FakeConnection.at(TSCServerInfo.storageV6WithPath("files", "f-1"))
                .reply(200, "{\"fileId\":\"f-1\",\"isComplete\":false,\"chunks\":[{\"index\":1,\"sizeInBytes\":4}]}")
                .reply(200, "{\"fileId\":\"f-1\",\"isComplete\":false,\"chunks\":"
                        + "[{\"index\":0,\"sizeInBytes\":4},{\"index\":1,\"sizeInBytes\":4},{\"index\":2,\"sizeInBytes\":2}]}");
        // Each chunk post gets 201 and completion gets 200; every fake records the request bodies
        // it receives for the checks below.
        FakeConnection chunks = FakeConnection.at(TSCServerInfo.storageV6WithPath("files", "f-1", "chunks")).reply(201, "");
        FakeConnection complete = FakeConnection.at(TSCServerInfo.storageV6WithPath("files", "f-1", "complete")).reply(200, "");
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CloudUploadIntents.ACTION_UPLOAD_SUCCEEDED);
        filter.addAction(CloudUploadIntents.ACTION_UPLOAD_FAILED);
        // Both success and failure are recorded, so a failed upload shows as the wrong action
        // rather than as a timeout.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // The auth factory implements Parcelable, which lets it travel inside the intent.
        Intent intent = CloudUploadIntents.getFinishUploadIntent(context, new TestAuthFactory(), upload);
        // Dependencies go in as an ArrayList extra of parcelable objects; CreateMedia records the
        // upload's guid when run.
        intent.putExtra(CloudUploadIntents.EXTRA_DEPENDENCIES, new ArrayList<>(Collections.singletonList(new CreateMedia())));
        // Robolectric only records the service start, so the next line builds the service from
        // that recorded intent and handles it on the test thread.
        WakefulIntentService.sendWakefulWork(context, intent);
        Robolectric.buildIntentService(CloudUploadService.class, shadowOf((Application) context).getNextStartedService())
                .create().handleIntent();
        // The result may arrive later, so the loop waits up to 500 rounds of 10 ms, about 5 s,
        // idling the main looper each round so queued local broadcasts reach the receiver.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Collections.singletonList(CloudUploadIntents.ACTION_UPLOAD_SUCCEEDED), results);
        // Two info reads, two chunk posts and one completion; the chunk bodies hold 0123 and 89
        // but never 4567, the chunk the server already had.
        assertEquals(2, info.requests.size());
        assertEquals(2, chunks.requests.size());
        assertTrue(chunks.requests.get(0).contains("0123"));
        assertTrue(chunks.requests.get(1).contains("89"));
        assertFalse(chunks.requests.get(0).contains("4567") || chunks.requests.get(1).contains("4567"));
        assertEquals(1, complete.requests.size());
        // The dependency ran exactly once, for upload f-1.
        assertEquals(Collections.singletonList("f-1"), sCreatedMedia);
    }

    /**
     * Its parcel form is empty: it holds no state, and makeProvider returns a new FakeAuthProvider
     * on every call.
     */
    static class TestAuthFactory implements AuthProviderFactory {
        @Override
        public AuthProvider makeProvider(Context context) {
            return new FakeAuthProvider();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /**
     * Records each run in the static list, since the instance the service runs need not be the one
     * the test created.
     */
    static class CreateMedia implements ParcelableUploadDependency {
        @Override
        public void execute(AuthProvider authProvider, Upload upload) {
            sCreatedMedia.add(upload.guid);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
