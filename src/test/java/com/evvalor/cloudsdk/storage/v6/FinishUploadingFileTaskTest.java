/*
 * Drives FinishUploadingFileTask against faked storage v6 endpoints for file f-1, and judges it by
 * how many requests each endpoint received. setUp writes a ten-byte file, wraps it as a
 * ChunkedFile with 4 as its size argument, and registers FakeConnections for the file's info,
 * chunks and complete URLs. The chunks and complete replies are fixed in setUp, while each test
 * sets the info reply before it calls the task. tearDown clears the faked connections so that no
 * endpoint or count carries into the next test.
 */
package com.evvalor.cloudsdk.storage.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.storage.common.ChunkedFile;
import com.evvalor.cloudsdk.storage.common.ReadOnlyFileSystemFileReader;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.cloudsdk.storage.v2.MissingChunksOnServerException;
import com.evvalor.cloudsdk.transport.FakeAuthProvider;
import com.evvalor.cloudsdk.transport.FakeConnection;
import com.evvalor.cloudsdk.transport.HttpConnectionFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FinishUploadingFileTaskTest {
    /**
     * A full chunk list for setUp's ten-byte file: sizes 4 + 4 + 2 = 10 at indexes 0 to 2.
     */
    private static final String ALL_CHUNKS = "[{\"index\":0,\"sizeInBytes\":4},{\"index\":1,\"sizeInBytes\":4},{\"index\":2,\"sizeInBytes\":2}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FakeConnection mInfo;
    private FakeConnection mChunks;
    private FakeConnection mComplete;
    private Upload mUpload = new Upload();
    private ChunkedFile mFile;

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        mFile = new ChunkedFile(new ReadOnlyFileSystemFileReader(file), 4);
        mUpload.guid = "f-1";
        mUpload.localPath = file.getPath();
        // No reply is queued for the info endpoint here. A test that called the task without first
        // calling mInfo.reply would make FakeConnection look up reply index -1 and fail with an
        // IndexOutOfBoundsException.
        mInfo = FakeConnection.at(TSCServerInfo.storageV6WithPath("files", "f-1"));
        mChunks = FakeConnection.at(TSCServerInfo.storageV6WithPath("files", "f-1", "chunks")).reply(201, "");
        mComplete = FakeConnection.at(TSCServerInfo.storageV6WithPath("files", "f-1", "complete")).reply(200, "");
    }

    @After
    public void tearDown() {
        HttpConnectionFactory.resetFakedConnections();
    }

    @Test
    public void fileTheServerReportsCompleteSendsNothing() throws Exception {
        mInfo.reply(200, "{\"fileId\":\"f-1\",\"isComplete\":true,\"chunks\":" + ALL_CHUNKS + "}");

        new FinishUploadingFileTask(new FakeAuthProvider(), mUpload, mFile).call();

        assertEquals(1, mInfo.requests.size());
        assertEquals(0, mChunks.requests.size());
        assertEquals(0, mComplete.requests.size());
    }

    @Test
    public void chunksStillMissingAfterSendingAreNotCompleted() throws Exception {
        mInfo.reply(200, "{\"fileId\":\"f-1\",\"isComplete\":false,\"chunks\":[]}");

        try {
            new FinishUploadingFileTask(new FakeAuthProvider(), mUpload, mFile).call();
            fail();
        } catch (MissingChunksOnServerException expected) {
            // The server listed no chunks, so one request per chunk, 0 to 2, went out.
            // FakeConnection repeats its last reply, so any later info request also sees the empty
            // list, and complete is never called.
            assertEquals(3, mChunks.requests.size());
            assertEquals(0, mComplete.requests.size());
        }
    }
}
