/*
 * Stands in, on this machine, for the cloud video service and for its sign-in service (an Auth0
 * tenant), so that the app's LOCAL server type (see README, "Stand-ins") has something to talk to.
 * Plain HTTP, one port for both:
 * - sign-in: /authorize answers at once with a redirect carrying a code (the signed-in user is the
 *   one local account), /oauth/token exchanges the code (PKCE checked) or a refresh token for RS256
 *   tokens, /.well-known/jwks.json publishes the key, /v2/logout redirects back;
 * - the cloud library's v2 sign-in pages (Authorize, Signup, AuthenticateWithTwitter) for its web
 *   view: forms that redirect with a one-time code, which the v2 Token endpoint exchanges;
 * - cloud: the token grants of the sign-in v2/v3 endpoints, entitlements and their locations,
 *   instance information and media of the video site at /knowmia, storage v2 and v6, assets.
 * Cloud calls need a bearer token that this service signed. Chunks, assembled files, media and
 * accounts are stored under the data folder, and the answers come from there. The entitlements are
 * the app's purchase check: this service answers that every user holds none.
 * Started by: mvn -B -q compile exec:java -Dexec.mainClass=servers.CloudService [-Dexec.args="port folder"]
 */
package servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudService {
    static final String CLAIM_ID = "https://login.evvalor.com/claim/techsmith_id";
    static final String CLAIM_NAME = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
    static final String CLAIM_ACTIVATED = "https://login.evvalor.com/claim/is_activated";
    static final String CLAIM_EMAIL = "https://login.evvalor.com/claim/email";
    /** The account that the authorize page signs in: it stands for whoever uses the browser. */
    static final String LOCAL_USER = "user@localhost";
    /** The account that the Twitter page signs in: no Twitter here to ask. */
    static final String TWITTER_USER = "user@twitter.localhost";
    /** The one client registered for the v2 sign-in pages: the app's CloudCredentials, as it stands. */
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final long CODE_SECONDS = 60;
    private static final String KEY_ID = "local-1";
    private static final long TOKEN_SECONDS = 3600;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final File mFolder;
    private final KeyPair mKeys;
    private final Map<String, ObjectNode> mCodes = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public CloudService(File folder) throws Exception {
        mFolder = folder;
        // A new key pair is made on every start, so tokens signed before a restart fail verify,
        // and calls and refresh grants that hold them are refused. Auth0 keeps its signing keys
        // until they are rotated, so its tokens outlive such restarts.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "target/cloud-service");
        String base = new CloudService(folder).start(port);
        System.out.println("Cloud service and sign-in at " + base + ", files in " + folder.getAbsolutePath());
    }

    /** Serves on 127.0.0.1 (port 0 takes a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The products the user holds, as the entitlement service lists them (product, level, status,
     * expirationDate). Nobody holds any here.
     */
    protected List<Map<String, Object>> entitlements(String userId) {
        return Collections.emptyList();
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String[] p = path.split("/");
        String method = ex.getRequestMethod();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/authorize":
                authorize(ex, query);
                return;
            // The redirect goes to any returnTo, whereas Auth0 only redirects to URLs in the
            // application's allowed logout list.
            case "/v2/logout":
                redirect(ex, query.get("returnTo"));
                return;
            case "/.well-known/jwks.json":
                // The key set lists only kty, alg, use, kid, n and e; Auth0 also publishes the
                // certificate chain (x5c) and its thumbprint (x5t).
                RSAPublicKey key = (RSAPublicKey) mKeys.getPublic();
                ObjectNode jwk = JSON.createObjectNode().put("kty", "RSA").put("alg", "RS256").put("use", "sig")
                        .put("kid", KEY_ID).put("n", unsigned(key.getModulus())).put("e", unsigned(key.getPublicExponent()));
                ObjectNode keys = JSON.createObjectNode();
                keys.putArray("keys").add(jwk);
                json(ex, 200, keys);
                return;
            case "/oauth/token":
                // Only a JSON body is read here. Auth0 also takes form-encoded token requests,
                // which this service fails to parse, so they end in the 500 that start's handler
                // sends.
                auth0Token(ex, (ObjectNode) JSON.readTree(body(ex)));
                return;
            case "/OAuth/2/22/Authorize":
            case "/OAuth/2/22/Signup":
            case "/OAuth/2/22/AuthenticateWithTwitter":
                signInPage(ex, p[4], query);
                return;
            case "/OAuth/2/22/Token":
            case "/OAuth/2/31/Token":
                cloudToken(ex, form(new String(body(ex), StandardCharsets.UTF_8)));
                return;
            default:
        }
        if (p.length == 3 && "knowmia".equals(p[1]) && "GET".equals(method)) {
            sharePage(ex, p[2]);
            return;
        }
        if (path.startsWith("/api/v1/assets/")) {
            File assets = new File(mFolder, "assets/" + p[4] + ".json");
            send(ex, 200, "application/json", assets.isFile() ? new String(Files.readAllBytes(assets.toPath()), StandardCharsets.UTF_8) : "[]");
            return;
        }
        JsonNode user = bearer(ex);
        if (user == null) {
            send(ex, 401, "text/plain", "a valid bearer token is required");
            return;
        }
        String userId = user.get(CLAIM_ID).asText();
        if (path.startsWith("/api/v1/Entitlements/me")) {
            entitlement(ex, userId, p.length > 5 ? p[5] : null);
        } else if (path.equals("/knowmia/api/v1/instanceinformation")) {
            json(ex, 200, JSON.createObjectNode().put("InstanceDescription", "Knowmia on this machine")
                    .put("TenantId", "local").put("ClientId", "local"));
        } else if (path.equals("/knowmia/api/v3/media") && "POST".equals(method)) {
            createMedia(ex, userId, JSON.readTree(body(ex)));
        } else if (path.equals("/v6/files") && "POST".equals(method)) {
            String id = newFile(userId, form(new String(body(ex), StandardCharsets.UTF_8)).get("fileName"));
            json(ex, 201, fileInfo(id, false));
        } else if (path.equals("/v/2/upload/new") && "POST".equals(method)) {
            String id = newFile(userId, form(new String(body(ex), StandardCharsets.UTF_8)).get("fileName"));
            json(ex, 200, JSON.createObjectNode().put("Id", id));
        } else {
            storage(ex, userId, p);
        }
    }

    private void storage(HttpExchange ex, String userId, String[] p) throws Exception {
        boolean v6 = p.length > 3 && "v6".equals(p[1]) && "files".equals(p[2]);
        boolean v2 = p.length == 6 && "v".equals(p[1]) && "2".equals(p[2]) && "upload".equals(p[3]);
        String id = v6 ? p[3] : v2 ? p[5] : null;
        String action = v6 ? (p.length > 4 ? p[4] : "info") : v2 ? p[4] : null;
        File file = id == null ? null : new File(mFolder, "files/" + id.replaceAll("[^\\w-]", ""));
        if (file == null || !new File(file, "owner").isFile()) {
            send(ex, 404, "text/plain", "no such file");
        } else if (!userId.equals(read(new File(file, "owner")))) {
            send(ex, 403, "text/plain", "not the owner's file");
        } else if ("info".equals(action) || "getchunks".equals(action)) {
            json(ex, 200, v6 ? fileInfo(id, false) : fileInfo(id, true));
        } else if ("chunks".equals(action) || "append".equals(action)) {
            Map<String, byte[]> parts = new HashMap<>();
            for (Multipart.Part part : Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body(ex))) {
                parts.put(part.name, part.content);
            }
            String index = new String(parts.get("chunkId"), StandardCharsets.UTF_8).trim();
            File chunk = new File(file, "chunks/" + Integer.parseInt(index));
            chunk.getParentFile().mkdirs();
            Files.write(chunk.toPath(), parts.get("data"));
            send(ex, 201, "text/plain", "");
        } else if ("complete".equals(action)) {
            File whole = new File(file, read(new File(file, "name")));
            Files.deleteIfExists(whole.toPath());
            File[] chunks = new File(file, "chunks").listFiles();
            for (int i = 0; chunks != null && i < chunks.length; i++) {
                Files.write(whole.toPath(), Files.readAllBytes(new File(file, "chunks/" + i).toPath()),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            Files.write(new File(file, "complete").toPath(), new byte[0]);
            send(ex, 200, "text/plain", "");
        } else {
            send(ex, 404, "text/plain", "unknown storage call");
        }
    }

    private String newFile(String userId, String name) throws IOException {
        String id = UUID.randomUUID().toString();
        File file = new File(mFolder, "files/" + id);
        file.mkdirs();
        Files.write(new File(file, "name").toPath(), new File(name).getName().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(file, "owner").toPath(), userId.getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** The stored chunks, in storage v6's form, or v2's when legacy is set. */
    private ObjectNode fileInfo(String id, boolean legacy) throws IOException {
        File file = new File(mFolder, "files/" + id);
        boolean complete = new File(file, "complete").isFile();
        ObjectNode info = JSON.createObjectNode();
        if (legacy) {
            info.put("UploadIsComplete", complete);
        } else {
            info.put("fileId", id).put("fileName", read(new File(file, "name"))).put("isComplete", complete);
        }
        ArrayNode list = info.putArray(legacy ? "Chunks" : "chunks");
        File[] chunks = new File(file, "chunks").listFiles();
        for (int i = 0; chunks != null && i < chunks.length; i++) {
            int index = Integer.parseInt(chunks[i].getName());
            list.addObject().put(legacy ? "Id" : "index", index).put(legacy ? "Size" : "sizeInBytes", chunks[i].length());
        }
        return info;
    }

    private void entitlement(HttpExchange ex, String userId, String product) throws IOException {
        List<Map<String, Object>> held = entitlements(userId);
        if (product == null) {
            json(ex, 200, JSON.createObjectNode().set("entitlements", JSON.valueToTree(held)));
            return;
        }
        for (Map<String, Object> entitlement : held) {
            if (product.equals(entitlement.get("product"))) {
                ObjectNode locations = JSON.createObjectNode().put("product", product);
                locations.putArray("locations").addObject().put("displayName", "Knowmia on this machine")
                        .put("baseUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/knowmia");
                json(ex, 200, locations);
                return;
            }
        }
        send(ex, 403, "text/plain", "no entitlement to " + product);
    }

    private void createMedia(HttpExchange ex, String userId, JsonNode media) throws IOException {
        File file = new File(mFolder, "files/" + media.path("mediaFileId").asText().replaceAll("[^\\w-]", ""));
        if (!new File(file, "complete").isFile() || !userId.equals(read(new File(file, "owner")))) {
            send(ex, 400, "text/plain", "mediaFileId names no complete file of this user");
            return;
        }
        String hash = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        File entry = new File(mFolder, "media/" + hash + ".json");
        entry.getParentFile().mkdirs();
        JSON.writeValue(entry, media);
        json(ex, 201, JSON.createObjectNode().put("Hash", hash));
    }

    private void sharePage(HttpExchange ex, String hash) throws IOException {
        File entry = new File(mFolder, "media/" + hash.replaceAll("\\W", "") + ".json");
        if (!entry.isFile()) {
            send(ex, 404, "text/html", "<html><body>No such media</body></html>");
            return;
        }
        JsonNode media = JSON.readTree(entry);
        String fileName = read(new File(mFolder, "files/" + media.path("mediaFileId").asText() + "/name"));
        send(ex, 200, "text/html", "<html><head><title>" + html(media.path("title").asText()) + "</title></head><body><h1>"
                + html(media.path("title").asText()) + "</h1><p>" + html(media.path("description").asText())
                + "</p><p>" + html(fileName) + "</p></body></html>");
    }

    /**
     * Any client_id and redirect_uri are accepted, and every query field is copied into the grant;
     * Auth0 refuses a redirect_uri that is missing from the application's allowed callbacks. The
     * code carries no expiry and stays good until it is exchanged once or the service stops, while
     * Auth0's codes are short-lived.
     */
    private void authorize(HttpExchange ex, Map<String, String> query) throws IOException {
        String code = UUID.randomUUID().toString();
        ObjectNode grant = JSON.createObjectNode().put("email", LOCAL_USER);
        query.forEach(grant::put);
        mCodes.put(code, grant);
        redirect(ex, query.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
    }

    /**
     * A v2 sign-in page: a form with Email and Password (Authorize checks the account, Signup creates
     * it), or at once the Twitter user; each ends in a redirect to redirect_uri with a one-time code.
     */
    private void signInPage(HttpExchange ex, String action, Map<String, String> query) throws IOException {
        if (!CLIENT_ID.equals(query.get("client_id")) || query.get("redirect_uri") == null) {
            send(ex, 400, "text/html", "<html><body>Unknown client</body></html>");
            return;
        }
        String email = "AuthenticateWithTwitter".equals(action) ? TWITTER_USER : null;
        String message = "";
        if (email == null && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> fields = form(new String(body(ex), StandardCharsets.UTF_8));
            File account = account(fields.get("Email"));
            if ("Signup".equals(action) ? create(account, fields.get("Password")) : matches(account, fields.get("Password"))) {
                email = fields.get("Email");
            } else {
                message = !"Signup".equals(action) ? "Wrong email or password."
                        : account.exists() ? "That user already exists." : "A password is needed.";
            }
        }
        if (email == null) {
            send(ex, 200, "text/html", "<html><head><title>" + action + "</title></head><body><form method=\"post\"><p>"
                    + message + "</p><input type=\"email\" id=\"Email\" name=\"Email\"><input type=\"password\" id=\"Password\""
                    + " name=\"Password\"><button type=\"submit\">" + action + "</button></form></body></html>");
            return;
        }
        String code = UUID.randomUUID().toString();
        mCodes.put(code, JSON.createObjectNode().put("email", email).put("client_id", CLIENT_ID)
                .put("redirect_uri", query.get("redirect_uri")).put("expires", System.currentTimeMillis() / 1000 + CODE_SECONDS));
        redirect(ex, query.get("redirect_uri") + "?code=" + code);
    }

    private void auth0Token(HttpExchange ex, ObjectNode request) throws Exception {
        String grantType = request.path("grant_type").asText();
        JsonNode grant;
        if ("authorization_code".equals(grantType)) {
            grant = mCodes.remove(request.path("code").asText());
            String challenge = grant == null ? null : B64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(request.path("code_verifier").asText().getBytes(StandardCharsets.US_ASCII)));
            // When the grant has no code_challenge, the comparison is with an empty string, so a
            // code exchange without PKCE is always refused; client_id and client_secret go
            // unchecked. Auth0 lets a confidential client exchange a code with its secret instead.
            if (grant == null || !challenge.equals(grant.path("code_challenge").asText())
                    || !grant.path("redirect_uri").asText().equals(request.path("redirect_uri").asText())) {
                json(ex, 403, JSON.createObjectNode().put("error", "invalid_grant").put("error_description", "Invalid authorization code"));
                return;
            }
        } else if ("refresh_token".equals(grantType)) {
            grant = verify(request.path("refresh_token").asText());
            if (grant == null || !"refresh".equals(grant.path("use").asText())) {
                json(ex, 403, JSON.createObjectNode().put("error", "invalid_grant").put("error_description", "Unknown or invalid refresh token."));
                return;
            }
        } else {
            json(ex, 403, JSON.createObjectNode().put("error", "unsupported_grant_type"));
            return;
        }
        String email = grant.path("email").asText();
        String issuer = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        long now = System.currentTimeMillis() / 1000;
        ObjectNode id = claims(email, issuer, now).put("aud", request.path("client_id").asText()).put("name", email);
        if (grant.has("nonce")) {
            id.put("nonce", grant.path("nonce").asText());
        }
        // An id_token is issued whatever the scope, whereas Auth0 issues one only when the openid
        // scope was asked for.
        ObjectNode tokens = JSON.createObjectNode().put("access_token", accessToken(email, issuer, now))
                .put("id_token", sign(id)).put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS)
                .put("scope", grant.path("scope").asText());
        if (grant.path("scope").asText().contains("offline_access")) {
            tokens.put("refresh_token", refreshToken(email, grant.path("scope").asText(), issuer, now));
        }
        json(ex, 200, tokens);
    }

    /**
     * The sign-in v2/v3 grants answer 200 with an error field when they refuse, as the SDK reads them;
     * a refused code answers 400, since its caller checks the status.
     */
    private void cloudToken(HttpExchange ex, Map<String, String> request) throws Exception {
        String email = request.get("username");
        String password = request.get("password");
        File account = account(email);
        String error = null;
        String detail = "refused by the local sign-in";
        int status = 200;
        switch (String.valueOf(request.get("grant_type"))) {
            case "authorization_code":
                // A code from a v2 sign-in page, once, in time, by the client it was issued for.
                JsonNode code = mCodes.remove(String.valueOf(request.get("code")));
                email = code != null && code.path("expires").asLong() > System.currentTimeMillis() / 1000
                        && code.path("client_id").asText().equals(request.get("client_id"))
                        && CLIENT_SECRET.equals(request.get("client_secret"))
                        && code.path("redirect_uri").asText().equals(request.get("redirect_uri")) ? code.path("email").asText() : null;
                error = email == null ? "invalid_grant" : null;
                status = email == null ? 400 : 200;
                break;
            case "sign_up":
                if (!create(account, password)) {
                    error = "invalid_request";
                    detail = account.exists() ? "user_already_exists" : "password_required";
                }
                break;
            case "password":
                if (!matches(account, password)) {
                    error = "invalid_grant";
                }
                break;
            case "refresh_token":
                JsonNode refresh = verify(request.get("refresh_token"));
                email = refresh != null && "refresh".equals(refresh.path("use").asText()) ? refresh.path("email").asText() : null;
                error = email == null ? "invalid_grant" : null;
                break;
            case "urn:oauth:google_access_token":
                // No Google here to ask: the token stands for the Google account of that name.
                String google = request.get("google_access_token");
                email = google == null || google.isEmpty() ? null : google + "@google.localhost";
                error = email == null ? "invalid_grant" : null;
                break;
            default:
                error = "unsupported_grant_type";
        }
        if (error != null) {
            json(ex, status, JSON.createObjectNode().put("error", error).put("error_detail", detail));
            return;
        }
        String issuer = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        long now = System.currentTimeMillis() / 1000;
        json(ex, 200, JSON.createObjectNode().put("access_token", accessToken(email, issuer, now)).put("token_type", "Bearer")
                .put("expires_in", TOKEN_SECONDS).put("refresh_token", refreshToken(email, request.get("scope"), issuer, now))
                .put("techsmith_id", userId(email)).put("display_name", email).put("email_address", email)
                .put("is_activated", "True").put("scope", request.get("scope")));
    }

    /** The account of that email, shared by the sign-in pages and the grants; its file holds the password. */
    private File account(String email) throws IOException {
        return new File(mFolder, "accounts/" + (email == null ? "" : URLEncoder.encode(email, "UTF-8")));
    }

    /** Creates the account unless it exists or the password is empty; whether it did. */
    private static boolean create(File account, String password) throws IOException {
        if (account.exists() || password == null || password.isEmpty()) {
            return false;
        }
        account.getParentFile().mkdirs();
        Files.write(account.toPath(), password.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static boolean matches(File account, String password) throws IOException {
        return account.isFile() && read(account).equals(password);
    }

    private ObjectNode claims(String email, String issuer, long now) {
        return JSON.createObjectNode().put("iss", issuer).put("sub", "local|" + userId(email)).put("iat", now)
                .put("exp", now + TOKEN_SECONDS).put("email", email);
    }

    /**
     * The access token's audience is fixed, whatever audience the request asked for; Auth0 sets it
     * from the requested audience.
     */
    private String accessToken(String email, String issuer, long now) throws Exception {
        return sign(claims(email, issuer, now).put("aud", "https://apis.example").put(CLAIM_ID, userId(email))
                .put(CLAIM_EMAIL, email).put(CLAIM_NAME, email).put(CLAIM_ACTIVATED, "True"));
    }

    /**
     * Refresh tokens here are signed JWTs that verify checks on its own, good for 365 days and
     * never revoked; Auth0's refresh tokens are opaque strings that it looks up itself.
     */
    private String refreshToken(String email, String scope, String issuer, long now) throws Exception {
        return sign(claims(email, issuer, now).put("exp", now + 365L * 24 * 3600).put("use", "refresh").put("scope", scope));
    }

    private static String userId(String email) {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String sign(ObjectNode claims) throws Exception {
        String header = B64.encodeToString(("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KEY_ID + "\"}").getBytes(StandardCharsets.UTF_8));
        String content = header + "." + B64.encodeToString(JSON.writeValueAsBytes(claims));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(mKeys.getPrivate());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + B64.encodeToString(signature.sign());
    }

    /** The claims of a token this service signed and that has not expired, else null. */
    private JsonNode verify(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(mKeys.getPublic());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            return null;
        }
        JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
        return claims.path("exp").asLong() > System.currentTimeMillis() / 1000 ? claims : null;
    }

    private JsonNode bearer(HttpExchange ex) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        JsonNode claims = header == null || !header.startsWith("Bearer ") ? null : verify(header.substring(7).trim());
        return claims != null && claims.has(CLAIM_ID) ? claims : null;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return B64.encodeToString(Arrays.copyOfRange(bytes, skip, bytes.length));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void json(HttpExchange ex, int status, JsonNode json) throws IOException {
        send(ex, status, "application/json", JSON.writeValueAsString(json));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
