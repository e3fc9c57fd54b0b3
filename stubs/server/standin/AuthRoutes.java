package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The portal's login pages and its OpenAPI (token and session issue). Accounts are made at their
 * first sign-in and keep that password; codes, tokens and sessions are the ones issued here.
 */
final class AuthRoutes {
    static final long TOKEN_LIFETIME = 24 * 60 * 60;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Grant {
        final String userId;
        long expiresAt;

        Grant(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private final StandIn server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sandboxPasswords = new HashMap<>();
    private final Map<String, Integer> sandboxFailures = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private boolean tamperNextIdToken;

    AuthRoutes(StandIn server) {
        this.server = server;
    }

    void register() {
        for (String portal : new String[] {"www.portal-com.example", "www.portal-jp.example"}) {
            server.route(portal, "/my/-/authorize/", this::authorize);
        }
        server.route("sandbox.portal-one.example", "/sp/login/", this::sandboxLogin);
        server.route("openapi.portal-com.example", "/connect/token", this::token);
        server.route("openapi.portal-com.example", "/connect/session", this::session);
        // test hook: makes an issued access token expire now
        server.route("standin.example", "/expire-token", call -> {
            Grant grant = accessTokens.get(call.params().get("access_token"));
            if (grant != null) {
                grant.expiresAt = now() - 1;
            }
            call.json(grant == null ? 404 : 200, Map.of("expired", grant != null));
        });
        // test hook: the next id token carries a signature made with another key
        server.route("standin.example", "/tamper-next-id-token", call -> {
            synchronized (this) {
                tamperNextIdToken = true;
            }
            call.json(200, Map.of("tamper", true));
        });
    }

    /** The login page: a form, then a redirect to the app's redirect URI with a fresh code. */
    private synchronized void authorize(Call call) throws IOException {
        Map<String, String> params = call.params();
        if (!server.config.getProperty("clientId").equals(params.get("client_id"))) {
            call.html(400, "<html><body>unknown client</body></html>");
            return;
        }
        String loginId = params.get("login_id");
        String password = params.get("password");
        if (!"POST".equals(call.method()) || isBlank(loginId) || isBlank(password)) {
            call.html(200, "<html><body><form method=\"post\"><input name=\"login_id\">"
                    + "<input name=\"password\" type=\"password\"><button>ログイン</button></form></body></html>");
            return;
        }
        String known = passwords.putIfAbsent(loginId, password);
        if (known != null && !known.equals(password)) {
            call.html(200, "<html><body>ログインIDまたはパスワードが正しくありません</body></html>");
            return;
        }
        // Codes stay valid until they are used and have no expiry, while RFC 6749 wants
        // authorization codes to be short-lived.
        String code = random(16);
        codes.put(code, userId(loginId));
        // Redirects to the configured redirectUri whatever redirect_uri the request sent, and adds
        // no state parameter; RFC 6749 has the server return the request's state unchanged.
        call.redirect(server.config.getProperty("redirectUri") + "?code=" + code);
    }

    /**
     * The sandbox login (form loginId, password): the user's ids, or an error; three wrong
     * passwords in a row lock the account, and the error then gives the page that unlocks it.
     */
    private synchronized void sandboxLogin(Call call) throws IOException {
        Map<String, String> form = call.params();
        String loginId = form.get("loginId");
        String password = form.get("password");
        if (isBlank(loginId) || isBlank(password)) {
            call.json(200, Map.of("error", Map.of("code", 1, "message", "ログインIDとパスワードを入力してください", "url", "")));
            return;
        }
        String known = sandboxPasswords.putIfAbsent(loginId, password);
        int failures = sandboxFailures.getOrDefault(loginId, 0);
        if (failures >= 3) {
            call.json(200, Map.of("error", Map.of("code", 2, "message", "アカウントがロックされました",
                    "url", "https://www.portal-com.example/my/-/unlock/?login_id=" + loginId)));
        } else if (known != null && !known.equals(password)) {
            sandboxFailures.put(loginId, failures + 1);
            call.json(200, Map.of("error", Map.of("code", 1, "message", "ログインIDまたはパスワードが正しくありません", "url", "")));
        } else {
            sandboxFailures.remove(loginId);
            String uniqueId = uniqueId(userId(loginId));
            String secureId = random(16);
            server.exploitIds.put(uniqueId, userId(loginId));
            server.secureIds.put(secureId, uniqueId);
            call.json(200, Map.of("body", Map.of("unique_id", uniqueId, "secure_id", secureId)));
        }
    }

    private synchronized void token(Call call) throws IOException {
        String basic = Base64.getEncoder().encodeToString((server.config.getProperty("clientId") + ":"
                + server.config.getProperty("clientSecret")).getBytes(StandardCharsets.UTF_8));
        if (!("Basic " + basic).equals(call.header("Authorization"))) {
            error(call, 401, "E210002");
            return;
        }
        // Token parameters are read from a JSON body, while RFC 6749 sends them form-encoded; a
        // form body that does not parse as a JSON object gives an empty object here and then error
        // E210011.
        JsonObject input = call.json();
        String grantType = text(input, "grant_type");
        Map<String, Object> body = new LinkedHashMap<>();
        String userId;
        if ("authorization_code".equals(grantType)) {
            userId = codes.remove(text(input, "code"));
            if (userId == null) {
                error(call, 400, "E210017");
                return;
            }
            if (!server.config.getProperty("redirectUri").equals(text(input, "redirect_uri"))) {
                error(call, 400, "E210019");
                return;
            }
            body.put("refresh_token", newRefreshToken(userId));
            body.put("id_token", idToken(userId));
        } else if ("exchange_token".equals(grantType)) {
            Grant grant = accessTokens.remove(String.valueOf(text(input, "access_token")));
            if (grant == null || grant.expiresAt < now()) {
                error(call, 400, grant == null ? "E210009" : "E210013");
                return;
            }
            userId = grant.userId;
        } else if ("refresh_token".equals(grantType)) {
            userId = refreshTokens.remove(String.valueOf(text(input, "refresh_token")));
            if (userId == null) {
                error(call, 400, "E210012");
                return;
            }
            body.put("refresh_token", newRefreshToken(userId));
        } else {
            error(call, 400, "E210011");
            return;
        }
        String accessToken = random(24);
        long expiresAt = now() + TOKEN_LIFETIME;
        accessTokens.put(accessToken, new Grant(userId, expiresAt));
        body.put("token_type", "Bearer");
        // expires_in holds the absolute expiry in epoch seconds, while RFC 6749 defines it as the
        // token's lifetime in seconds (here 86400).
        body.put("expires_in", expiresAt);
        body.put("access_token", accessToken);
        body.put("scope", "openid");
        ok(call, body);
    }

    private synchronized void session(Call call) throws IOException {
        String authorization = String.valueOf(call.header("Authorization"));
        Grant grant = accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (grant == null || grant.expiresAt < now()) {
            error(call, 401, grant == null ? "E210009" : "E210013");
            return;
        }
        if (!grant.userId.equals(text(call.json(), "user_id"))) {
            error(call, 400, "E210023");
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        String uniqueId = uniqueId(grant.userId);
        String secureId = random(16);
        server.exploitIds.put(uniqueId, grant.userId);
        server.secureIds.put(secureId, uniqueId);
        body.put("secure_id", secureId);
        body.put("unique_id", uniqueId);
        ok(call, body);
    }

    private String newRefreshToken(String userId) {
        String refreshToken = random(24);
        refreshTokens.put(refreshToken, userId);
        return refreshToken;
    }

    private String idToken(String userId) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("iss", "https://openapi.portal-com.example");
        payload.put("user_id", userId);
        payload.put("aud", server.config.getProperty("clientId"));
        // The nonce is fresh random hex, not the nonce of the authorization request, which OpenID
        // Connect requires to be echoed when one was sent.
        payload.put("nonce", random(8));
        payload.put("exp", now() + TOKEN_LIFETIME);
        payload.put("iat", now());
        String signed = base64Url("{\"alg\":\"HS512\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(Call.GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        String key = server.config.getProperty("secretKey") + (tamperNextIdToken ? "-other" : "");
        tamperNextIdToken = false;
        return signed + "." + base64Url(hmac(key, signed));
    }

    private static void ok(Call call, Map<String, Object> body) throws IOException {
        call.json(200, Map.of("header", header(0), "body", body));
    }

    private static void error(Call call, int status, String code) throws IOException {
        call.json(status, Map.of("header", header(1), "body", Map.of("code", code, "reason", "")));
    }

    private static Map<String, Object> header(int resultCode) {
        return Map.of("result_code", resultCode, "response_id", random(8));
    }

    /** A login id's user id: eight digits derived from it. */
    static String userId(String loginId) {
        return String.format("%08d", (loginId.hashCode() & 0x7fffffff) % 100000000);
    }

    /** A user's unique id, the same for every session. */
    static String uniqueId(String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("uq");
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
