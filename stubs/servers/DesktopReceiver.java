/*
 * Stands in for the desktop apps' file receiver (see README, "Stand-ins"): the service that a desktop
 * app runs on the local network so that the phone app (android/sharelib) can send it files. It shows
 * the QR code a desktop app would show (printed as text and written as a PNG), answers
 * /tsc/v1/handshake, /tsc/v1/info and /tsc/v1/files, refuses requests without the QR code id and the
 * ConnectAuth signature, and saves each file it receives into its folder. With version 2 it serves
 * HTTPS with a key made at start, whose public key is the QR code's secret.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=servers.DesktopReceiver [-Dexec.args=settings.properties]
 * Settings (a properties file, or system properties prefixed "receiver."): see DEFAULTS.
 */
package servers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;

public final class DesktopReceiver {
    private static final String[][] DEFAULTS = {
            {"address", "127.0.0.1"},
            {"port", "0"},                    // 0: a free port
            {"version", "2"},                 // 1: HTTP; 2: HTTPS, the public key pinned by the QR code
            {"folder", "target/desktop-receiver/files"},
            {"qrCodeFile", "target/desktop-receiver/qrcode.png"},
            {"qrCodeId", "desktop-receiver"},
            {"sharedSecret", "APP_SECRET_PLACEHOLDER"}, // the app's ConnectAuth secret, as its build holds it
            {"name", "Desktop"},
            {"hostName", "localhost"},
            {"platform", "Windows"},
            {"machineType", "Desktop"},
            {"maxImageDimension", "4096"},
            {"supportedApps", "Snagit,Camtasia"},
    };

    private final Properties mSettings;
    private final HttpServer mServer;
    /** The folder each received file is saved into. */
    public final Path folder;
    /** The QR code's text: version:ip:port:qrCodeId:name[:secret]. */
    public final String qrCode;
    public final File qrCodeFile;

    private DesktopReceiver(Properties settings) throws Exception {
        mSettings = settings;
        folder = Files.createDirectories(Paths.get(setting("folder")));
        String address = setting("address");
        InetSocketAddress bind = new InetSocketAddress(address, Integer.parseInt(setting("port")));
        String secret = "";
        if ("2".equals(setting("version"))) {
            SelfSignedTls tls = SelfSignedTls.create(address);
            HttpsServer https = HttpsServer.create(bind, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext));
            mServer = https;
            secret = ":" + Base64.getEncoder().encodeToString(tls.certificate.getPublicKey().getEncoded());
        }
        else {
            mServer = HttpServer.create(bind, 0);
        }
        mServer.createContext("/tsc/v1/", this::handle);
        mServer.start();
        qrCode = String.join(":", setting("version"), address, Integer.toString(mServer.getAddress().getPort()),
                setting("qrCodeId"), setting("name")) + secret;
        qrCodeFile = new File(setting("qrCodeFile"));
        writeQrCode(qrCode, qrCodeFile);
    }

    /** Starts a receiver with the given settings; those left out take their defaults. */
    public static DesktopReceiver start(Properties settings) throws Exception {
        Properties all = new Properties();
        for (String[] entry : DEFAULTS) {
            all.setProperty(entry[0], entry[1]);
        }
        all.putAll(settings);
        return new DesktopReceiver(all);
    }

    public void stop() {
        mServer.stop(0);
    }

    private String setting(String key) {
        return mSettings.getProperty(key);
    }

    private static void writeQrCode(String text, File png) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(image, "png", png);
    }

    private static String sha512(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%0128x", new BigInteger(1, hash));
    }

    /** The app signs each request: "ConnectAuth " + SHA-512 of secret__timestamp__secret, and its QR code id. */
    private boolean isSigned(Headers headers) throws Exception {
        String timestamp = headers.getFirst("X-Request-Timestamp");
        String secret = setting("sharedSecret");
        return timestamp != null && setting("qrCodeId").equals(headers.getFirst("X-QRCode-Id"))
                && ("ConnectAuth " + sha512(secret + "__" + timestamp + "__" + secret))
                        .equals(headers.getFirst("Authorization"));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String info() {
        StringBuilder apps = new StringBuilder();
        for (String app : setting("supportedApps").split(",")) {
            apps.append(apps.length() == 0 ? "" : ",").append(quote(app.trim()));
        }
        return "{\"FriendlyName\":" + quote(setting("name")) + ",\"HostName\":" + quote(setting("hostName"))
                + ",\"Platform\":" + quote(setting("platform")) + ",\"ServiceId\":" + quote(setting("qrCodeId"))
                + ",\"MachineType\":" + quote(setting("machineType"))
                + ",\"MaximumImageDimension\":" + Integer.parseInt(setting("maxImageDimension"))
                + ",\"SupportedApplications\":[" + apps + "]}";
    }

    /** Saves the body under the name of its "attachment; filename=..." header (URL-encoded by the app). */
    private int save(HttpExchange exchange) throws IOException {
        String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
        int at = disposition == null ? -1 : disposition.indexOf("filename=");
        if (at < 0) {
            return 400;
        }
        String name = URLDecoder.decode(disposition.substring(at + 9).replace("\"", "").trim(), "UTF-8");
        Path file = folder.resolve(Paths.get(name).getFileName());
        Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Saved " + file.toAbsolutePath() + " (" + Files.size(file) + " bytes)");
        return 200;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] answer = new byte[0];
            int status;
            if (!isSigned(exchange.getRequestHeaders())) {
                status = 401;
            }
            else if (path.equals("/tsc/v1/handshake")) {
                status = 204;
            }
            else if (path.equals("/tsc/v1/info")) {
                answer = info().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                status = 200;
            }
            else if (path.equals("/tsc/v1/files")) {
                status = save(exchange);
            }
            else {
                status = 404;
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
        }
        catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        if (args.length > 0) {
            try (Reader in = new FileReader(args[0])) {
                settings.load(in);
            }
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("receiver.")) {
                settings.setProperty(key.substring(9), System.getProperty(key));
            }
        }
        DesktopReceiver receiver = start(settings);
        System.out.println("Desktop receiver \"" + receiver.setting("name") + "\" on " + receiver.mServer.getAddress());
        System.out.println("QR code: " + receiver.qrCode);
        System.out.println("QR code picture: " + receiver.qrCodeFile.getAbsolutePath());
        System.out.println("Files are saved into: " + receiver.folder.toAbsolutePath());
        Thread.currentThread().join();
    }
}
