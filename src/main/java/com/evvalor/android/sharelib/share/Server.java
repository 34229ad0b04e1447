/*
 * Describes a share server decoded from a QR code string and builds a Retrofit client for it.
 * fromString parses the colon-separated text, and toString writes it back in the same field order,
 * so a saved string parses into an equal Server. getService attaches AuthInterceptor with the QR
 * code id. It uses plain HTTP, or for version 2 HTTPS, accepting a connection only when the peer's
 * public key matches qrCodeSecret. Only version, ip, port and qrCodeId take part in equality.
 */
package com.evvalor.android.sharelib.share;

import android.util.Base64;
import android.util.Log;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.evvalor.android.loglib.RunConfig;

import java.io.Serializable;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Server implements Serializable {
    public final int version;
    public final String ip;
    public final int port;
    public final String qrCodeId;
    /**
     * Defaults to empty, so servers built without a secret still print an empty last field in
     * toString; for version 2 it holds the expected base64 public key used by the hostname check.
     */
    public String qrCodeSecret = "";
    public String name;

    public Server(int version, String ip, int port, String qrCodeId, String name) {
        this.version = version;
        this.ip = ip;
        this.port = port;
        this.qrCodeId = qrCodeId;
        this.name = name;
    }

    public Server(int version, String ip, int port, String qrCodeId, String qrCodeSecret, String name) {
        this.version = version;
        this.ip = ip;
        this.port = port;
        this.qrCodeId = qrCodeId;
        this.qrCodeSecret = qrCodeSecret;
        this.name = name;
    }

    /**
     * Passes a null name to the five-argument constructor, leaving qrCodeSecret at its empty
     * default and making toString use the five-field form.
     */
    public Server(int version, String ip, int port, String qrCodeId) {
        this(version, ip, port, qrCodeId, null);
    }

    /**
     * @param qrCode The string contents of the QR code (which should be a server IP and port)
     *               from a TSC server's QR code.
     * @return A server for that QR code, or null if the format is not recognized.
     */
    public static Server fromString(String qrCode) {
        // split drops trailing empty strings, so "1:h:80:id:" yields four parts; null input skips
        // straight to returning null. A non-numeric version or port throws NumberFormatException
        // from parseInt.
        String[] parts = qrCode != null ? qrCode.split(":") : null;
        if (parts != null && parts.length >= 4) {
            int version = Integer.parseInt(parts[0]);
            String ip = parts[1];
            int port = Integer.parseInt(parts[2]);
            String qrCodeId = parts[3];

            // Version 2 needs a secret: "2:h:443:id:Room:KEY" gives name Room and secret KEY,
            // "2:h:443:id:KEY" gives an empty name, and only four parts returns null.
            if (version == 2) {
                String name;
                String qrSecret;
                if (parts.length > 5) {
                    qrSecret = parts[5];
                    name = parts[4];
                } else if (parts.length > 4) {
                    qrSecret = parts[4];
                    name = "";
                } else {
                    return null;
                }

                return new Server(version, ip, port, qrCodeId, qrSecret, name);
            } else if (parts.length > 4) { // name
                String serverName = parts[4];
                return new Server(version, ip, port, qrCodeId, serverName);
            } else {
                return new Server(version, ip, port, qrCodeId);
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Mirrors fromString: a version 1 server named Room prints "1:h:80:id:Room:" with the
        // empty secret, which parses back to five parts and the same name.
        if (name == null) {
            return String.format("%s:%s:%s:%s:%s", version, ip, port, qrCodeId, qrCodeSecret);
        } else {
            return String.format("%s:%s:%s:%s:%s:%s", version, ip, port, qrCodeId, name, qrCodeSecret);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Name and secret are ignored, so the same address and id with a different display name
        // count as equal.
        if (o instanceof Server) {
            Server server = (Server) o;
            return server.ip.equals(this.ip)
                    && server.qrCodeId.equals(this.qrCodeId)
                    && server.port == this.port
                    && server.version == this.version;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines only the fields equals compares, so equal servers always hash alike.
        int hash = qrCodeId.hashCode();
        hash |= ip.hashCode();
        hash |= port;
        hash |= version;
        return hash;
    }

    public ServerService getService() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        String url;
        clientBuilder.addInterceptor(new AuthInterceptor(this.qrCodeId));
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // Debug builds log headers, including Authorization; other builds log just request and
        // response lines.
        if (RunConfig.isDebug()) {
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        } else {

            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        }
        clientBuilder.addInterceptor(logging);

        OkHttpClient client;

        // Only version 2 uses TLS, and the QR secret becomes the expected public key for that
        // client.
        if (version == 2) { //HTTPS
            url = "https://" + ip + ":" + port;
            client = createOkHttpClient(clientBuilder, qrCodeSecret);
        } else {
            url = "http://" + ip + ":" + port;
            client = clientBuilder.build();
        }


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();

        return retrofit.create(ServerService.class);
    }

    /**
     * Builds the client with a socket factory from the custom trust manager and a hostname
     * verifier that decides acceptance; any setup failure is rethrown unchecked.
     */
    private static OkHttpClient createOkHttpClient(OkHttpClient.Builder b, final String qrCertificate) {
        // Create a trust manager that does not validate certificate chains
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType) {
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType) {
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[]{};
                    }
                }
        };

        final SSLContext sslContext;
        try {
            // Install the all-trusting trust manager
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            b.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCerts[0]);

            // Accept the host only if the peer's public key matches the one from the QR code
            b.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    Log.d("HostName", hostname);
                    try {
                        // The peer's public key is compared in base64 (android.util.Base64) form
                        Certificate[] certs = session.getPeerCertificates();
                        // Base64 flag 0 is DEFAULT, which wraps lines, hence the newline and
                        // carriage return removal next.
                        String peerBytes = Base64.encodeToString((certs[0]).getPublicKey().getEncoded(), 0);
                        peerBytes = peerBytes.replace("\n", "").replace("\r", "");
                        // A missing or blank expected key rejects every connection.
                        if (qrCertificate == null) {
                            return false;
                        }
                        String expected = qrCertificate.replace("\n", "").replace("\r", "").trim();
                        if (expected.isEmpty() || peerBytes.isEmpty()) {
                            return false;
                        }
                        // Accepts when the encoded key of the first peer certificate ends with the
                        // normalized QR value.
                        return peerBytes.endsWith(expected);
                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    }
                    // Reached only when the peer is unverified, which rejects the host.
                    return false;
                }
            });

            return b.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


}
