/*
 * Base for the request types: subclasses open and send a connection in startRequest, using the
 * form fields and headers collected beforehand, and this class then reads the status and body from
 * that connection. verifyResponse is the usual last step. It accepts 2xx or caller-listed codes
 * and parses the body as JSON; otherwise it runs the installed error handlers and throws
 * UnexpectedStatusException, and in either case it disconnects. Because disconnect clears
 * mHttpConnection, no response getter works after verifyResponse or disconnect.
 */
package com.evvalor.cloudsdk.transport;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.io.CharStreams;
import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.UnexpectedStatusException;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class CloudHttpRequest {

    public static final int HTTP_INSUFFICIENT_STORAGE = 507;
    public static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * Static and shared by all requests. Handlers run in the order they were installed, on every
     * failed verifyResponse.
     */
    public static final LinkedList<Consumer<CloudHttpRequest>> ERROR_HANDLERS = new LinkedList<>();

    protected HttpURLConnection mHttpConnection;
    /**
     * Insertion-ordered, so query strings and multipart fields keep the order in which fields were
     * added. A repeated name overwrites the earlier value.
     */
    protected Map<String, String> mFormFields = new LinkedHashMap<>();
    protected Map<String, String> mHeaderFields = new LinkedHashMap<>();
    protected boolean mDebugRequest;

    public static void installErrorHandler(final Consumer<CloudHttpRequest> errorHandler) {
        ERROR_HANDLERS.add(errorHandler);
    }

    public abstract void startRequest() throws IOException;

    public void addHeader(final String name, final String value) {
        mHeaderFields.put(name, value);
    }

    public void addHeader(final String name, final Integer value) {
        mHeaderFields.put(name, value.toString());
    }

    public void addFormField(final String name, final String value) {
        mFormFields.put(name, value);
    }

    public void disconnect() {
        mHttpConnection.disconnect();
        mHttpConnection = null;
    }

    public InputStream getResponse() throws IOException {
        return mHttpConnection.getInputStream();
    }

    public InputStream getErrorStream() {
        return mHttpConnection.getErrorStream();
    }

    public String getResponseAsString() throws IOException {
        return CharStreams.toString(new InputStreamReader(mHttpConnection.getInputStream(), CloudHttpDefines.CHARSET));
    }

    public JsonNode getResponseAsJSON() throws IOException {
        return new ObjectMapper().readValue(mHttpConnection.getInputStream(), JsonNode.class);
    }

    public int getResponseCode() throws IOException {
        return mHttpConnection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return mHttpConnection.getResponseMessage();
    }

    public String getResponseHeader(final String headerName) {
        return mHttpConnection.getHeaderField(headerName);
    }

    /**
     * Encodes keys and values as UTF-8 with URLEncoder, turning a null into the text "null", and
     * joins the pairs with "&". For example, {a="x y", b=null} gives "a=x+y&b=null", and no fields
     * give an empty string.
     */
    public String getURLEncodedQueryString() throws UnsupportedEncodingException {
        final StringBuilder result = new StringBuilder();
        final Iterator<Map.Entry<String, String>> iter = mFormFields.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, String> entry = iter.next();
            result.append(String.format("%s=%s", URLEncoder.encode(nullToString(entry.getKey()), CloudHttpDefines.CHARSET), URLEncoder.encode(
                nullToString(entry.getValue()), CloudHttpDefines.CHARSET)));
            if (iter.hasNext()) {
                result.append("&");
            }
        }
        return result.toString();
    }

    public void throwIfNotAuthorized() throws IOException, NotAuthorizedException {
        try {
            // Reading the response code makes the connection send the request and wait for the
            // reply, so this blocks until the server answers.
            final int responseCode = getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new NotAuthorizedException();
            }
        }
        catch (final IOException e) {
            // An IOException whose message mentions "authentication" is also treated as a 401. Any
            // other IOException is rethrown unchanged.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("authentication")) {
                    throw new NotAuthorizedException();
                }
            }
            throw e;
        }
    }

    public void enableDebug(final boolean shouldDebug) {
        mDebugRequest = shouldDebug;
    }

    public void verifyResponse(final int... successCodes) throws Exception {
        verifyResponse((JavaType) null, successCodes);
    }

    public <T> T verifyResponse(final Class<T> returnClass, final int... successCodes) throws Exception {
        // Wraps the plain class in a Jackson JavaType. For generic results such as lists, pass a
        // JavaType from MapperType instead.
        final JavaType type = TypeFactory.defaultInstance().constructType(returnClass);
        return verifyResponse(type, successCodes);
    }

    public <T> T verifyResponse(final JavaType returnType, final int... successCodes) throws Exception {
        try {
            if (isSuccessful()) {
                return readSuccessResponse(returnType);
            }

            // extra status codes that the caller also accepts as success
            for (final int code : successCodes) {
                if (getResponseCode() == code) {
                    return readSuccessResponse(returnType);
                }
            }

            // A handler that throws stops the remaining handlers, and its exception leaves this
            // method in place of UnexpectedStatusException. The finally block still disconnects.
            for (final Consumer<CloudHttpRequest> errorHandler : ERROR_HANDLERS) {
                errorHandler.accept(this);
            }

            throw new UnexpectedStatusException(this);
        }
        finally {
            // Runs on success and failure alike, so the body is parsed by readSuccessResponse
            // before the connection is closed here.
            disconnect();
        }
    }

    private <T> T readSuccessResponse(final JavaType type) throws IOException {
        // With a null type, as passed by verifyResponse(int...), the body is not read and null is
        // returned.
        if (type != null) {
            return new ObjectMapper().readValue(getResponse(), type);
        }
        else {
            return null;
        }
    }

    public boolean isSuccessful() throws IOException {
        // Only codes 200 through 299 count: 204 is a success, but 304 is not unless the caller
        // lists it as an extra code.
        return getResponseCode() >= 200 && getResponseCode() < 300;
    }

    private String nullToString(final String value) {
        return value == null ? "null" : value;
    }
}
