package com.evvalor.android.sharelib.share;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;

public class AuthInterceptorTest {
    @Test
    public void signsEachRequestWithTheSecretAndItsTimestamp() throws Exception {
        final AtomicReference<Headers> received = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.set(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor("qr-42")).build();
            client.newCall(new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/tsc/v1/info").build())
                    .execute().close();
        }
        finally {
            server.stop(0);
        }
        Headers headers = received.get();
        String timestamp = headers.getFirst("X-Request-Timestamp");
        // SHA-512 of "<secret>__<timestamp>__<secret>" as 128 hex digits.
        String secret = "APP_SECRET_PLACEHOLDER";
        byte[] hash = MessageDigest.getInstance("SHA-512")
                .digest((secret + "__" + timestamp + "__" + secret).getBytes(StandardCharsets.UTF_8));
        assertEquals("ConnectAuth " + String.format("%0128x", new BigInteger(1, hash)),
                headers.getFirst("Authorization"));
        assertEquals("qr-42", headers.getFirst("X-QRCode-Id"));
    }
}
