/*
 * Stands in for the relay server (the lecture capture server that the app's older "relay" path signs
 * in to and uploads to), which can't be had here: a small working replacement over HTTPS with a
 * certificate made at start (see README, "Stand-ins"). It answers the REST calls the app makes
 * (POST /relay/rest.ashx, a multipart form, replies in <rsp stat="ok"> XML or the error form), the
 * web sign-in pages (/relay/login.aspx, ending at /relay/techsmithlogin.aspx, errors at
 * /home/signout) and a page for each presentation. Users, their profiles and the API keys it
 * accepts come from its settings (relay-server.properties beside this file, copied into its data
 * folder, where edits apply while it runs); what it receives is kept in its data folder, where an
 * upload goes on from the size already stored.
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=servers.RelayServer
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RelayServer {
    // The relay's error codes that this server answers with (the app's RelayErrorCode).
    private static final int INVALID_METHOD = 1, INVALID_PARAMETER = 3, MISSING_PARAMETER = 4,
            INVALID_CREDENTIALS = 6, USER_NOT_AUTHORIZED = 8, REQUIRES_POST = 10, API_KEY_NOT_FOUND = 106,
            PROFILE_NOT_FOUND = 108, NOT_OWNER = 110, PRESENTATION_NOT_FOUND = 111, FILE_NOT_FOUND = 113,
            DATA_OUT_OF_ORDER = 123, PRESENTATION_CANCELED = 148;
    /** The calls that carry a callSignature. */
    private static final Set<String> SIGNED = Set.of("Relay.Auth.Authenticate", "Relay.Presentation.Create",
            "Relay.Presentation.Cancel", "Relay.File.Create");
    private static final String SESSION_COOKIE = "relaySession";

    private final Properties settings;
    private final File dataDir;
    private final HttpsServer server;
    private final ExecutorService workers;
    private final X509Certificate certificate;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<String, String> authCodes = new ConcurrentHashMap<>();   // auth code -> user
    private final Map<String, String> webSessions = new ConcurrentHashMap<>(); // session cookie -> user
    private final Map<Integer, Presentation> presentations = new ConcurrentHashMap<>();
    private final Map<Integer, StoredFile> files = new ConcurrentHashMap<>();

    private static final class Presentation {
        final int id;
        final String user;
        final String title;
        final File folder;
        final List<StoredFile> files = new ArrayList<>();
        volatile boolean cancelled;

        Presentation(int id, String user, String title, File folder) {
            this.id = id;
            this.user = user;
            this.title = title;
            this.folder = folder;
        }
    }

    private static final class StoredFile {
        final int id;
        final Presentation presentation;
        final File file;
        final long size;

        StoredFile(int id, Presentation presentation, File file, long size) {
            this.id = id;
            this.presentation = presentation;
            this.file = file;
            this.size = size;
        }
    }

    /** A call that fails; answered in the relay's error form. */
    private static final class RelayError extends Exception {
        final int code;

        RelayError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private RelayServer(Properties settings, File dataDir, HttpsServer server, ExecutorService workers, X509Certificate certificate) {
        this.settings = settings;
        this.dataDir = dataDir;
        this.server = server;
        this.workers = workers;
        this.certificate = certificate;
    }

    public static void main(String[] args) throws Exception {
        File settingsFile = new File(System.getProperty("relay.settings", "stubs/servers/relay-server.properties"));
        File dataDir = new File(loadSettings(settingsFile).getProperty("dataDir", "target/relay-server"));
        // The settings it runs with are kept in its folder and read at each lookup, so they may be changed while it runs.
        File running = new File(dataDir, "relay-server.properties");
        dataDir.mkdirs();
        Files.copy(settingsFile.toPath(), running.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Properties settings = new Properties() {
            @Override
            public String getProperty(String key) {
                try {
                    return loadSettings(running).getProperty(key);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        RelayServer relay = start(settings, Integer.parseInt(settings.getProperty("port", "8443")), dataDir);
        System.out.println("Relay replacement at " + relay.address() + " (settings " + running
                + ", files in " + relay.dataDir + ", its certificate in " + new File(relay.dataDir, "relay-server.crt") + ")");
    }

    public static Properties loadSettings(File file) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * Serves on the settings' host (127.0.0.1 unless set) and the given port (0 for any free one),
     * keeping what it receives in dataDir. Settings are read at each call, so they may be changed
     * while it runs.
     */
    public static RelayServer start(Properties settings, int port, File dataDir) throws Exception {
        String host = settings.getProperty("host", "127.0.0.1");
        SelfSignedTls tls = SelfSignedTls.create(host);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext));
        ExecutorService workers = Executors.newCachedThreadPool();
        https.setExecutor(workers);
        RelayServer relay = new RelayServer(settings, dataDir, https, workers, tls.certificate);
        dataDir.mkdirs();
        Files.writeString(new File(dataDir, "relay-server.crt").toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(tls.certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        relay.handle("/relay/rest.ashx", relay::rest);
        relay.handle("/relay/login.aspx", relay::login);
        relay.handle("/relay/techsmithlogin.aspx", exchange -> page(exchange, 200, "Signed in",
                "<p>You are signed in. You may go back to the app.</p>"));
        relay.handle("/home/signout", exchange -> page(exchange, 200, "Not signed in",
                "<p>" + html(query(exchange).getOrDefault("error", "")) + "</p>"));
        relay.handle("/relay/presentation.aspx", relay::presentationPage);
        https.start();
        return relay;
    }

    public void stop() {
        server.stop(0);
        workers.shutdown();
    }

    /** host:port, what the user types or puts in the link's endpoint. */
    public String address() {
        return settings.getProperty("host", "127.0.0.1") + ":" + server.getAddress().getPort();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    private void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace(); // closing the exchange unanswered tells the client it failed
            } finally {
                exchange.close();
            }
        });
    }

    // ----- REST calls -----

    private void rest(HttpExchange exchange) throws IOException {
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new RelayError(REQUIRES_POST, "Use HTTP POST");
            }
            List<Multipart.Part> parts = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes());
            if (parts == null) {
                throw new RelayError(INVALID_PARAMETER, "Expected a well-formed multipart form");
            }
            Map<String, String> params = new TreeMap<>();
            Map<String, byte[]> fileParts = new HashMap<>();
            for (Multipart.Part part : parts) {
                if (part.isFile) {
                    fileParts.put(part.name, part.content);
                } else {
                    params.put(part.name, new String(part.content, StandardCharsets.UTF_8));
                }
            }
            reply = "<rsp stat=\"ok\">" + call(params, fileParts, host(exchange)) + "</rsp>";
        } catch (RelayError e) {
            reply = "<rsp stat=\"fail\"><err code=\"" + e.code + "\" msg=\"" + html(e.getMessage()) + "\"/></rsp>";
        }
        send(exchange, 200, "text/xml; charset=utf-8", reply);
    }

    private String call(Map<String, String> p, Map<String, byte[]> fileParts, String host) throws RelayError, IOException {
        String method = required(p, "method");
        if (!apiKeys().contains(p.get("apiKey"))) {
            throw new RelayError(API_KEY_NOT_FOUND, "Unknown API key");
        }
        if (SIGNED.contains(method) || p.containsKey("callSignature")) {
            checkSignature(p);
        }
        switch (method) {
            case "Relay.Info.Alive":
                return element("aliveResponse", "alive");
            case "Relay.Info.GetLoginType":
                return element("useTechSmithLogin", Boolean.parseBoolean(settings.getProperty("webSignIn")) ? "True" : "False")
                        + element("TechSmithLoginUrl", host);
            case "Relay.Endpoint.GetEndpoint":
                return element("endpoint", host);
            case "Relay.Auth.Authenticate":
                return authenticate(required(p, "userName"), required(p, "password"));
            default:
                break;
        }
        String user = authCodes.get(required(p, "authCode"));
        if (user == null) {
            throw new RelayError(USER_NOT_AUTHORIZED, "Not signed in");
        }
        switch (method) {
            case "Relay.Profile.GetUserProfilesRecordSettings":
                return profiles(user);
            case "Relay.Presentation.Create":
                return createPresentation(user, p, fileParts.get("diagnostics"), host);
            case "Relay.Presentation.Cancel":
                return cancelPresentation(owned(user, number(p, "presentationId")));
            case "Relay.File.Create":
                return createFile(owned(user, number(p, "presentationId")), p);
            case "Relay.File.AppendData":
                return appendData(ownedFile(user, number(p, "fileId")), p, fileParts.get("fileData"));
            case "Relay.File.GetCurrentFileSize":
                // -1: the app has no file yet, so nothing is stored
                int fileId = number(p, "fileId");
                return element("fileCurrentSize", fileId == -1 ? 0 : ownedFile(user, fileId).file.length());
            default:
                throw new RelayError(INVALID_METHOD, "Unknown method " + method);
        }
    }

    /** SHA-1 (lowercase hex) of each key then its value, in ascending key order, callSignature left out. */
    private static void checkSignature(Map<String, String> sortedParams) throws RelayError {
        StringBuilder text = new StringBuilder();
        sortedParams.forEach((key, value) -> {
            if (!key.equals("callSignature")) {
                text.append(key).append(value);
            }
        });
        if (!sha1(text.toString()).equals(sortedParams.get("callSignature"))) {
            throw new RelayError(INVALID_PARAMETER, "The call signature does not match");
        }
    }

    private String authenticate(String user, String password) throws RelayError {
        if (!password.equals(settings.getProperty("user." + user + ".password"))) {
            throw new RelayError(INVALID_CREDENTIALS, "The user name or password is incorrect");
        }
        return element("authCode", newAuthCode(user)) + element("userDisplayName", userSetting(user, "displayName"))
                + element("email", userSetting(user, "email"));
    }

    private String profiles(String user) {
        StringBuilder out = new StringBuilder("<profiles>");
        for (String id : profileIds(user)) {
            out.append("<profile id=\"").append(id).append("\" title=\"").append(html(settings.getProperty("profile." + id + ".title", "")))
                    .append("\" supportsImageUploads=\"").append(settings.getProperty("profile." + id + ".images", "false"))
                    .append("\" supportsVideoUploads=\"").append(settings.getProperty("profile." + id + ".videos", "true"))
                    .append("\"/>");
        }
        return out.append("</profiles>").toString();
    }

    private String createPresentation(String user, Map<String, String> p, byte[] diagnostics, String host) throws RelayError, IOException {
        int profileId = number(p, "profileId");
        // -1 is the app's own "upload and decide later": the presentation waits without a profile
        if (profileId != -1 && !profileIds(user).contains(Integer.toString(profileId))) {
            throw new RelayError(PROFILE_NOT_FOUND, "No profile " + profileId + " for " + user);
        }
        int id = nextId.getAndIncrement();
        Presentation presentation = new Presentation(id, user, p.getOrDefault("presentationTitle", ""),
                new File(dataDir, "presentation-" + id));
        presentation.folder.mkdirs();
        if (diagnostics != null) {
            Files.write(new File(presentation.folder, "diagnostics.txt").toPath(), diagnostics);
        }
        presentations.put(id, presentation);
        return element("presentationId", id) + element("presentationUrl", "https://" + host + "/relay/presentation.aspx?id=" + id)
                + element("isTechSmithCloud", "false");
    }

    private String cancelPresentation(Presentation presentation) {
        presentation.cancelled = true;
        synchronized (presentation) {
            for (StoredFile stored : presentation.files) {
                synchronized (stored) {
                    stored.file.delete();
                }
            }
        }
        return element("uploaderAction", "DeleteIt");
    }

    private String createFile(Presentation presentation, Map<String, String> p) throws RelayError, IOException {
        if (presentation.cancelled) {
            throw new RelayError(PRESENTATION_CANCELED, "The presentation was cancelled");
        }
        int id = nextId.getAndIncrement();
        String name = new File(p.getOrDefault("fileName", "file")).getName();
        StoredFile stored = new StoredFile(id, presentation, new File(presentation.folder, id + "-" + name),
                longNumber(p, "fileSize"));
        Files.write(stored.file.toPath(), new byte[0]);
        synchronized (presentation) {
            presentation.files.add(stored);
        }
        files.put(id, stored);
        return element("fileId", id);
    }

    private String appendData(StoredFile stored, Map<String, String> p, byte[] data) throws RelayError, IOException {
        if (data == null) {
            throw new RelayError(MISSING_PARAMETER, "No fileData");
        }
        long offset = longNumber(p, "offset");
        synchronized (stored) {
            if (stored.presentation.cancelled) {
                throw new RelayError(PRESENTATION_CANCELED, "The presentation was cancelled");
            }
            if (offset != stored.file.length()) {
                throw new RelayError(DATA_OUT_OF_ORDER, "Expected offset " + stored.file.length());
            }
            if (data.length != number(p, "dataLength") || offset + data.length > stored.size) {
                throw new RelayError(INVALID_PARAMETER, "The data does not fit the file");
            }
            try (OutputStream out = new FileOutputStream(stored.file, true)) {
                out.write(data);
            }
            return element("bytesReceived", data.length) + element("fileComplete", stored.file.length() == stored.size);
        }
    }

    private Presentation owned(String user, int presentationId) throws RelayError {
        Presentation presentation = presentations.get(presentationId);
        if (presentation == null) {
            throw new RelayError(PRESENTATION_NOT_FOUND, "No presentation " + presentationId);
        }
        if (!presentation.user.equals(user)) {
            throw new RelayError(NOT_OWNER, "The presentation is not yours");
        }
        return presentation;
    }

    private StoredFile ownedFile(String user, int fileId) throws RelayError {
        StoredFile stored = files.get(fileId);
        if (stored == null) {
            throw new RelayError(FILE_NOT_FOUND, "No file " + fileId);
        }
        owned(user, stored.presentation.id);
        return stored;
    }

    // ----- pages -----

    /**
     * The web sign-in: a form, then on the right password a session cookie and the redirect the app
     * watches for. A browser with a session goes straight through; logout=true ends the session.
     */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String apiKey = query.get("apiKey");
        if (!apiKeys().contains(apiKey)) {
            redirect(exchange, "/home/signout?error=" + url("Unknown API key"));
            return;
        }
        String session = cookie(exchange);
        String user = session == null ? null : webSessions.get(session);
        if ("true".equals(query.get("logout"))) {
            if (session != null) {
                webSessions.remove(session);
            }
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
            user = null;
        } else if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = form.getOrDefault("username", "");
            if (!form.getOrDefault("password", "").equals(settings.getProperty("user." + name + ".password"))) {
                redirect(exchange, "/home/signout?error=" + url("The user name or password is incorrect."));
                return;
            }
            user = name;
            session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            webSessions.put(session, user);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
        }
        if (user == null) {
            page(exchange, 200, "Sign in", "<form method=\"post\" action=\"/relay/login.aspx?apiKey=" + html(url(apiKey)) + "\">"
                    + "<p>User name <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                    + "<p><button type=\"submit\">Sign in</button></p></form>");
            return;
        }
        redirect(exchange, "/relay/techsmithlogin.aspx?success=true&authcode=" + newAuthCode(user)
                + "&email=" + url(userSetting(user, "email")) + "&displayname=" + url(userSetting(user, "displayName")));
    }

    /** The page a presentation's URL shows: its title, and how much of each file has arrived. */
    private void presentationPage(HttpExchange exchange) throws IOException {
        Presentation presentation = null;
        try {
            presentation = presentations.get(Integer.parseInt(query(exchange).getOrDefault("id", "")));
        } catch (NumberFormatException e) {
            // no such presentation
        }
        if (presentation == null) {
            page(exchange, 404, "Not found", "<p>No such presentation.</p>");
            return;
        }
        StringBuilder body = new StringBuilder("<p>" + (presentation.cancelled ? "Cancelled" : "By " + html(presentation.user)) + "</p><ul>");
        synchronized (presentation) {
            for (StoredFile stored : presentation.files) {
                body.append("<li>").append(html(stored.file.getName())).append(": ").append(stored.file.length())
                        .append(" of ").append(stored.size).append(" bytes</li>");
            }
        }
        page(exchange, 200, html(presentation.title), body.append("</ul>").toString());
    }

    // ----- helpers -----

    private List<String> apiKeys() {
        return Arrays.asList(settings.getProperty("apiKeys", "").trim().split("\\s+"));
    }

    private List<String> profileIds(String user) {
        return Arrays.asList(userSetting(user, "profiles").trim().split("\\s+"));
    }

    private String userSetting(String user, String name) {
        return settings.getProperty("user." + user + "." + name, "");
    }

    private String newAuthCode(String user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder code = new StringBuilder();
        for (byte b : bytes) {
            code.append(String.format("%02x", b));
        }
        authCodes.put(code.toString(), user);
        return code.toString();
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
    }

    private static String required(Map<String, String> p, String name) throws RelayError {
        String value = p.get(name);
        if (value == null) {
            throw new RelayError(MISSING_PARAMETER, "Missing " + name);
        }
        return value;
    }

    private static int number(Map<String, String> p, String name) throws RelayError {
        return (int) longNumber(p, name);
    }

    private static long longNumber(Map<String, String> p, String name) throws RelayError {
        try {
            return Long.parseLong(required(p, name).trim());
        } catch (NumberFormatException e) {
            throw new RelayError(INVALID_PARAMETER, name + " is not a number");
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return parseQuery(raw == null ? "" : raw);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + html(String.valueOf(value)) + "</" + name + ">";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String url(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void redirect(HttpExchange exchange, String path) throws IOException {
        String location = "https://" + host(exchange) + path;
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "text/plain", location);
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
