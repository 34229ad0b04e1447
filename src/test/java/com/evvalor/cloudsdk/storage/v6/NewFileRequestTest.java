package com.evvalor.cloudsdk.storage.v6;

import static org.junit.Assert.assertEquals;

import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.transport.FakeAuthProvider;
import com.evvalor.cloudsdk.transport.FakeConnection;
import com.evvalor.cloudsdk.transport.HttpConnectionFactory;

import org.junit.After;
import org.junit.Test;

public class NewFileRequestTest {
    @After
    public void tearDown() {
        HttpConnectionFactory.resetFakedConnections();
    }

    @Test
    public void newFileSendsNameAndHintAndReturnsTheFileId() throws Exception {
        FakeConnection files = FakeConnection.at(TSCServerInfo.storageV6WithPath("files"))
                .reply(201, "{\"fileId\":\"f-42\",\"fileName\":\"clip.mp4\",\"isComplete\":false,\"chunks\":[]}");

        GetFileInfoRequest.FileInfo info = new NewFileRequest().initiateUpload(new FakeAuthProvider(), "clip.mp4", null, "client 7");

        assertEquals("f-42", info.fileId);
        assertEquals("fileName=clip.mp4&hint=client+7", files.requests.get(0));
    }

    @Test(expected = NotAuthorizedException.class)
    public void unauthorizedReplyThrowsNotAuthorized() throws Exception {
        FakeConnection.at(TSCServerInfo.storageV6WithPath("files")).reply(401, "");

        new NewFileRequest().initiateUpload(new FakeAuthProvider(), "clip.mp4");
    }
}
