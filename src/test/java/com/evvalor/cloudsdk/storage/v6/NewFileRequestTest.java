/*
 * Checks that a 401 from the storage v6 files endpoint makes NewFileRequest.initiateUpload throw
 * NotAuthorizedException; tearDown removes the faked endpoint so that it cannot answer later
 * tests.
 */
package com.evvalor.cloudsdk.storage.v6;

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

    @Test(expected = NotAuthorizedException.class)
    public void unauthorizedReplyThrowsNotAuthorized() throws Exception {
        // The reply body is empty, so the expected exception rests on the 401 status alone.
        FakeConnection.at(TSCServerInfo.storageV6WithPath("files")).reply(401, "");

        new NewFileRequest().initiateUpload(new FakeAuthProvider(), "clip.mp4");
    }
}
