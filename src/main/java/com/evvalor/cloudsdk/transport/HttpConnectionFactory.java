/*
 * Hands out HttpURLConnections. A connection registered for the exact endpoint string is returned
 * as is; any other endpoint is opened through a URL factory built on one shared OkHttpClient.
 * Registered connections stay until resetFakedConnections and are returned again on each lookup.
 */
package com.evvalor.cloudsdk.transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class HttpConnectionFactory {
    private static final ObsoleteUrlFactory URL_FACTORY = new ObsoleteUrlFactory(new OkHttpClient());
    private static Map<String, HttpURLConnection> mFakedConnections = new HashMap<>();

    public static void setTransportConnection(String endpoint, HttpURLConnection connection) {
        mFakedConnections.put(endpoint, connection);
    }

    public static void resetFakedConnections() {
        mFakedConnections.clear();
    }

    public static HttpURLConnection getConnection(String endPoint) throws IOException {
        if (mFakedConnections.get(endPoint) != null) return mFakedConnections.get(endPoint);
        else return URL_FACTORY.open(new URL(endPoint));
    }

}
