package com.evvalor.android.sharelib.share;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {
    private static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";
    private static final String HASH_ALGORITHM = "SHA-512";
    private static final String HASH_INPUT_FMT = "%1$s__%2$s__%1$s";

    public final String qcCodeId;

    public AuthInterceptor(String qcCodeId) {
        this.qcCodeId = qcCodeId;
    }

    public static String getAuth(long timeStamp) {
        return "ConnectAuth " + getAuthHash(timeStamp);
    }

    /**
     * Obtain the auth hash, which is the result of the SHA-512 hash and known secret. We
     * prepend "ConnectAuth ", and the result of this method should be sent as the
     * "Authorization" parameter.
     *
     * @param timeStamp The timestamp for this request, which should be the same value as
     *                  "X-Request-Timestamp" parameter.
     * @return The hex-string hash.
     */
    public static String getAuthHash(long timeStamp) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] hash = digest.digest(String.format(HASH_INPUT_FMT, APP_SECRET, timeStamp).getBytes());
            return String.format("%0128x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(String.format("Algorithm '%s' is not valid", HASH_ALGORITHM));
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        long time = System.currentTimeMillis();
        Request newRequest = chain.request().newBuilder()
                .addHeader("X-Request-Timestamp", Long.toString(time))
                .addHeader("Authorization", getAuth(time))
                .addHeader("User-Agent", "android-sharelib")
                .addHeader("X-QRCode-Id", this.qcCodeId)
                .build();
        return chain.proceed(newRequest);
    }
}
