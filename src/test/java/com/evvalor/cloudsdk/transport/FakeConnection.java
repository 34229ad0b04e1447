/*
 * Plays one faked HTTP endpoint: reply queues a status and a body in two parallel lists, and
 * current() picks the pair that the response getters read from the number of requests already
 * ended. Only disconnect advances that count, so a request can read its status and body any number
 * of times and get the same pair. For example, after reply(500, "a").reply(200, "b"), the first
 * request sees 500 and every later one sees 200.
 */
package com.evvalor.cloudsdk.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A server's endpoint for the tests, handed to HttpConnectionFactory.setTransportConnection. Each
 * request, ended by disconnect, takes the next reply (the last one repeats) and leaves its body in
 * requests.
 */
public class FakeConnection extends HttpURLConnection {
    public final List<String> requests = new ArrayList<>();
    private final List<Integer> mCodes = new ArrayList<>();
    private final List<String> mBodies = new ArrayList<>();
    private ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    public FakeConnection(String url) throws IOException {
        super(new URL(url));
    }

    /**
     * Creates and registers the connection in one step, and returns it so that a test can chain
     * reply calls and later read requests.
     */
    public static FakeConnection at(String url) throws IOException {
        FakeConnection connection = new FakeConnection(url);
        HttpConnectionFactory.setTransportConnection(url, connection);
        return connection;
    }

    public FakeConnection reply(int code, String body) {
        mCodes.add(code);
        mBodies.add(body);
        return this;
    }

    private int current() {
        // With no reply queued this is -1, and every response getter then throws
        // IndexOutOfBoundsException.
        return Math.min(requests.size(), mCodes.size() - 1);
    }

    @Override
    public int getResponseCode() {
        return mCodes.get(current());
    }

    @Override
    public String getResponseMessage() {
        return "Status " + getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A status of 400 or more throws here, so an error body can only be read through
        // getErrorStream, which returns the current body whatever the status.
        if (getResponseCode() >= HTTP_BAD_REQUEST) {
            throw new IOException("Server returned HTTP response code: " + getResponseCode());
        }
        return new ByteArrayInputStream(mBodies.get(current()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public InputStream getErrorStream() {
        return new ByteArrayInputStream(mBodies.get(current()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OutputStream getOutputStream() {
        return mBody;
    }

    @Override
    public void disconnect() {
        requests.add(new String(mBody.toByteArray(), StandardCharsets.UTF_8));
        // A fresh buffer, so the next request's recorded body does not begin with this one's
        // bytes.
        mBody = new ByteArrayOutputStream();
    }

    @Override
    public void connect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
