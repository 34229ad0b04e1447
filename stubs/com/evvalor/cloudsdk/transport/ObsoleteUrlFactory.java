/*
 * Stand-in for OkHttp's ObsoleteUrlFactory, a file OkHttp hands out as source rather than in a
 * served package (okhttp-urlconnection 3.14 no longer holds a URL factory). It opens
 * HttpURLConnections that run on the given OkHttpClient, which also allows PATCH. Only what the
 * cloud requests use is there: request method and headers, a buffered request body, timeouts,
 * and the status, message, headers and body of the response.
 */
package com.evvalor.cloudsdk.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ObsoleteUrlFactory {
    private final OkHttpClient mClient;

    public ObsoleteUrlFactory(OkHttpClient client) {
        mClient = client;
    }

    /**
     * Every URL, https included, gets a plain HttpURLConnection here, and no protocol is refused.
     * OkHttp's version wraps https connections as HttpsURLConnection and throws for any protocol
     * other than http and https.
     */
    public HttpURLConnection open(URL url) {
        return new OkHttpUrlConnection(url, mClient);
    }

    private static final class OkHttpUrlConnection extends HttpURLConnection {
        private final OkHttpClient mClient;
        private ByteArrayOutputStream mBody;
        private Response mResponse;

        OkHttpUrlConnection(URL url, OkHttpClient client) {
            super(url);
            mClient = client;
        }

        /**
         * Any method name is taken without a check here, whereas OkHttp's version throws
         * ProtocolException for a method outside its permitted list.
         */
        @Override
        public void setRequestMethod(String method) {
            // HttpURLConnection refuses PATCH; OkHttp sends any method.
            this.method = method;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (mBody == null) {
                mBody = new ByteArrayOutputStream();
            }
            return mBody;
        }

        @Override
        public void connect() throws IOException {
            response();
        }

        /**
         * Sends the request on first use; every later call answers from the same response.
         */
        private Response response() throws IOException {
            if (mResponse == null) {
                Request.Builder request = new Request.Builder().url(url);
                for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                    for (String value : header.getValue()) {
                        request.addHeader(header.getKey(), value);
                    }
                }
                RequestBody body = null;
                if (mBody != null || method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                    String contentType = getRequestProperty("Content-Type");
                    body = RequestBody.create(contentType == null ? null : MediaType.parse(contentType),
                            mBody == null ? new byte[0] : mBody.toByteArray());
                }
                request.method(method, body);
                OkHttpClient client = mClient.newBuilder()
                        .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                        .followRedirects(getInstanceFollowRedirects())
                        .build();
                connected = true;
                mResponse = client.newCall(request.build()).execute();
                responseCode = mResponse.code();
                responseMessage = mResponse.message();
            }
            return mResponse;
        }

        @Override
        public int getResponseCode() throws IOException {
            return response().code();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return response().message();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            Response response = response();
            if (response.code() >= HTTP_BAD_REQUEST) {
                throw new IOException("Server returned HTTP response code: " + response.code() + " for URL: " + url);
            }
            return response.body().byteStream();
        }

        @Override
        public InputStream getErrorStream() {
            if (mResponse == null || mResponse.code() < HTTP_BAD_REQUEST) {
                return null;
            }
            return mResponse.body().byteStream();
        }

        @Override
        public String getHeaderField(String name) {
            try {
                return response().header(name);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void disconnect() {
            if (mResponse != null) {
                mResponse.close();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
