/*
 * Part of the local server stand-ins (see README, "Stand-ins"): the desktop receiver and the relay
 * replacement serve HTTPS with a key and certificate made at start. The JDK has no public API to
 * issue a certificate, so its own keytool makes one into a temporary PKCS12 store.
 */
package servers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SelfSignedTls {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public final SSLContext sslContext;
    public final X509Certificate certificate;

    private SelfSignedTls(SSLContext sslContext, X509Certificate certificate) {
        this.sslContext = sslContext;
        this.certificate = certificate;
    }

    /** Makes an RSA key and a certificate for the given host name or IP address. */
    public static SelfSignedTls create(String host) throws Exception {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        String san = host.matches("[0-9.]+") ? "ip:" + host : "dns:" + host;
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "365", "-dname", "CN=" + host, "-ext", "SAN=" + san,
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make a certificate for " + host);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return new SelfSignedTls(context, (X509Certificate) keyStore.getCertificate("server"));
    }
}
