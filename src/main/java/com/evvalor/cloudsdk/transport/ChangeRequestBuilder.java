/*
 * Prepares an HttpURLConnection for a change request that may or may not carry a body. Calls must
 * go in order: prepareHeaders opens the connection and sets the method, timeouts and headers;
 * writePayload then streams body bytes into its output stream any number of times; build hands the
 * connection back. Before prepareHeaders runs, build returns null. The ChangeRequestType given at
 * construction sets the HTTP method and whether input and output are enabled.
 */
package com.evvalor.cloudsdk.transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ChangeRequestBuilder {
    private final String mEndpoint;
    private HttpURLConnection mHttpConnection;
    private final ChangeRequestType mRequestMethod;

    /**
     * Pairs an HTTP method with the doInput and doOutput flags for the connection. DELETE is the
     * only predefined type with both flags off, so it cannot carry a body.
     */
    public static class ChangeRequestType {
        public static final ChangeRequestType DELETE = new ChangeRequestType("DELETE", false, false);
        public static final ChangeRequestType POST = new ChangeRequestType("POST", true, true);
        public static final ChangeRequestType PATCH = new ChangeRequestType("PATCH", true, true);
        public static final ChangeRequestType PUT = new ChangeRequestType("PUT", true, true);

        public final String method;
        public final boolean doesInput;
        public final boolean doesOutput;

        public ChangeRequestType(String method, boolean input, boolean output) {
            this.method = method;
            this.doesInput = input;
            this.doesOutput = output;
        }
    }

    public ChangeRequestBuilder(String endpoint, ChangeRequestType changeRequestType) {
        mEndpoint = endpoint;
        mRequestMethod = changeRequestType;
    }

    public void prepareHeaders(String contentType) throws IOException {
        prepareHeaders(contentType, Collections.<Map.Entry<String, String>>emptyList());
    }

    public void prepareHeaders(String contentType, Collection<Map.Entry<String, String>> headers) throws IOException {
        mHttpConnection = HttpConnectionFactory.getConnection(mEndpoint);

        // Caller headers go in first. setRequestProperty replaces an existing value, so the fixed
        // Accept-Charset, User-Agent, Content-Type and Accept headers set below win over any
        // caller header of the same name.
        for (Map.Entry<String, String> header : headers) {
            mHttpConnection.setRequestProperty(header.getKey(), header.getValue());
        }

        try {
            mHttpConnection.setRequestMethod(mRequestMethod.method);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        mHttpConnection.setConnectTimeout(CloudHttpDefines.CONNECTION_TIMEOUT_MS);
        mHttpConnection.setReadTimeout(CloudHttpDefines.CONNECTION_TIMEOUT_MS);
        mHttpConnection.setDoInput(mRequestMethod.doesInput);
        mHttpConnection.setDoOutput(mRequestMethod.doesOutput);
        mHttpConnection.setRequestProperty("Accept-Charset", CloudHttpDefines.CHARSET);
        mHttpConnection.setRequestProperty("User-Agent", CloudHttpDefines.USER_AGENT);
        mHttpConnection.setRequestProperty("Content-Type", contentType);
        mHttpConnection.setRequestProperty("Accept", "*/*");
    }

    public void writePayload(String contents) throws IOException {
        byte[] bytes = contents.getBytes(CloudHttpDefines.CHARSET);
        writePayload(bytes, 0, bytes.length);
    }

    public void writePayload(byte[] bytes, int offset, int length) throws IOException {
        // Types with output disabled, such as DELETE, are refused before the output stream is
        // requested.
        if (!mRequestMethod.doesOutput) {
            throw new UnsupportedOperationException(String.format("%s does not support writing payloads", mRequestMethod.getClass()
                .getSimpleName()));
        }

        mHttpConnection.getOutputStream().write(bytes, offset, length);
    }

    public HttpURLConnection build() throws IOException {
        return mHttpConnection;
    }
}
