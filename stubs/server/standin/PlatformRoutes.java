/*
 * Routes the platform's command API, gadget proxy, payment, SDK web pages, an echo game server and
 * the logs onto the StandIn, and all of them share its maps and switches. Command calls need a
 * 2-legged signature from a consumer whose sandbox flag matches the route. Config.Get builds its
 * settings from the switches that the /app-state hook sets. User.Check issues the user token and
 * the st that makeRequest and payment later check. A page POST registers the profile or marks the
 * payment paid, then redirects to the completion URL.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's JSON command API (Config.Get, User.Check, User.St, signed 2-legged with the app's
 * consumer), the gadget proxy /gadgets/makeRequest (signed with the user's token), the SDK's web
 * pages, a game server that echoes what it gets, and the page-view log.
 */
final class PlatformRoutes {
    static final String SOCIAL_HOST = "osapi.portal-one.example";
    static final String GAME_HOST = "game.sample.example";
    static final long ST_LIFETIME = 60 * 60;
    static final String[] PAGES = {"profile", "support", "inquiry", "setting", "invite", "payment", "point", "register_profile"};
    static final String[] TITLES = {"プロフィール", "サポート", "お問い合わせ", "設定", "招待", "決済", "ポイント", "プロフィール登録"};

    private final StandIn server;

    PlatformRoutes(StandIn server) {
        this.server = server;
    }

    void register() {
        server.route("sandbox.portal-one.example", "/sp/api/android/", call -> command(call, true));
        server.route("www.portal-two.example", "/service/freegame/-/app/=/env=develop/", call -> command(call, false));
        server.route(SOCIAL_HOST, "/gadgets/makeRequest", this::makeRequest);
        server.route(SOCIAL_HOST, "/social/rest/payment/@me/@self/@app", this::payment);
        server.route("log.example", "/sdk/usage", call -> call.json(200, Map.of("result", "OK")));
        server.route(GAME_HOST, "/", this::gameServer);
        server.route("log.example", "/freegame_app_access.php", call -> call.send(200, "text/plain", "OK".getBytes()));
        for (String site : new String[] {"sample.example", "sample-jp.example"}) {
            server.route(site, "/app/", this::page);
        }
        // test hook: the app's site and maintenance as Config.Get reports them, and the store's home
        // info (home=error: an API error, home=down: HTTP 503), the app's latest version on the
        // store (apk_version), its APK (apk=down: HTTP 503 for the bytes, apk=whole: the whole file
        // whatever the Range) and the command API (platform=down: HTTP 503, platform=empty: no
        // body); unset: defaults
        server.route("standin.example", "/app-state", call -> {
            Map<String, String> p = call.params();
            synchronized (server) {
                server.adult = "1".equals(p.get("adult"));
                server.maintenance = "1".equals(p.get("maintenance"));
                server.maintenanceMessage = p.get("message");
                server.community = !"0".equals(p.get("community"));
                server.storeHome = p.getOrDefault("home", "up");
                server.platform = p.getOrDefault("platform", "up");
                server.apk = p.getOrDefault("apk", "up");
                server.apkVersion = p.containsKey("apk_version") ? Integer.parseInt(p.get("apk_version")) : server.appVersionCode;
            }
            call.json(200, p);
        });
    }

    private StandIn.Consumer consumerOf(Call call) {
        Map<String, String> oauth = OAuth1.header(call);
        return oauth == null ? null : server.consumers.get(oauth.get("oauth_consumer_key"));
    }

    /**
     * The user of a call signed with a user's token (3-legged, xoauth_requestor_id naming that
     * user), or null.
     */
    private String signedUser(Call call) {
        Map<String, String> oauth = OAuth1.header(call);
        StandIn.Consumer consumer = consumerOf(call);
        String[] token = oauth == null ? null : server.userTokens.get(String.valueOf(oauth.get("oauth_token")));
        if (consumer == null || token == null || !OAuth1.verify(call, consumer.secret, token[0])
                || !token[1].equals(call.query.get("xoauth_requestor_id"))) {
            return null;
        }
        return token[1];
    }

    private void command(Call call, boolean sandbox) throws IOException {
        if (!"up".equals(server.platform)) {
            boolean down = "down".equals(server.platform);
            call.send(down ? 503 : 200, "text/html", down ? "<html><body>503</body></html>".getBytes() : new byte[0]);
            return;
        }
        StandIn.Consumer consumer = consumerOf(call);
        if (consumer == null || consumer.sandbox != sandbox || !OAuth1.verify(call, consumer.secret, null)) {
            call.json(401, envelope(null, 401, "署名が正しくありません"));
            return;
        }
        JsonObject input = call.json();
        JsonObject params = input.has("params") ? input.getAsJsonObject("params") : new JsonObject();
        String command = AuthRoutes.text(input, "command");
        if ("Config.Get".equals(command)) {
            call.json(200, envelope(config(consumer, sandbox), 0, null));
            return;
        }
        String userId = server.exploitIds.get(String.valueOf(AuthRoutes.text(params, "exploit_id")));
        if (userId == null) {
            call.json(200, envelope(null, 300, "exploit_idが正しくありません"));
        } else if ("User.Check".equals(command)) {
            if (!server.profiles.contains(userId)) {
                call.json(200, envelope(null, 2000, "プロフィールが登録されていません"));
                return;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("user_id", userId);
            String token = AuthRoutes.random(16);
            String secret = AuthRoutes.random(16);
            server.userTokens.put(token, new String[] {secret, userId});
            result.put("oauth_token", token);
            result.put("oauth_token_secret", secret);
            result.put("st", newSt(userId));
            call.json(200, envelope(result, 0, null));
        } else if ("User.St".equals(command) && consumer.appId.equals(AuthRoutes.text(params, "app_id"))) {
            call.json(200, envelope(Map.of("st", newSt(userId)), 0, null));
        } else {
            call.json(200, envelope(null, 1, "コマンドが正しくありません"));
        }
    }

    private Map<String, Object> config(StandIn.Consumer consumer, boolean sandbox) {
        String site = server.adult ? "https://sample-jp.example" : "https://sample.example";
        Map<String, Object> webView = new LinkedHashMap<>();
        Map<String, Object> titles = new LinkedHashMap<>();
        for (int i = 0; i < PAGES.length; i++) {
            webView.put(PAGES[i], site + "/app/" + PAGES[i] + "/?app_id=" + consumer.appId);
            titles.put(PAGES[i], TITLES[i]);
        }
        titles.put("rule", "利用規約");
        titles.put("mygame", "マイゲーム");
        titles.put("notification", "お知らせ");
        titles.put("community", "コミュニティ");
        Map<String, Object> portal = new LinkedHashMap<>();
        portal.put("rule", "https://www.portal-com.example/rule/");
        portal.put("community", server.community ? "https://community.sample.example/" + consumer.appId + "/" : null);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("is_adult", server.adult);
        result.put("is_maintenance", server.maintenance);
        Map<String, Object> maintenance = new LinkedHashMap<>();
        maintenance.put("message", server.maintenanceMessage);
        result.put("maintenance", maintenance);
        result.put("webview", webView);
        result.put("titles", titles);
        result.put("social_api", Map.of("scheme", sandbox ? "http" : "https", "host", SOCIAL_HOST, "endpoint", "/social/rest"));
        result.put("portal_app", portal);
        return result;
    }

    private String newSt(String userId) {
        String st = AuthRoutes.random(16);
        server.securityTokens.put(st, new Object[] {userId, AuthRoutes.now()});
        return st;
    }

    /** The gadget proxy: checks the user's signature and st, then POSTs postData to url. */
    private void makeRequest(Call call) throws IOException {
        StandIn.Consumer consumer = consumerOf(call);
        String userId = signedUser(call);
        Object[] st = server.securityTokens.get(String.valueOf(call.query.get("st")));
        if (userId == null) {
            call.send(401, "text/plain", "invalid signature".getBytes());
            return;
        }
        if (st == null || !userId.equals(st[0]) || (long) st[1] + ST_LIFETIME < AuthRoutes.now()) {
            call.send(401, "text/plain", "invalid st".getBytes());
            return;
        }
        String target = call.query.get("url");
        String form = call.query.get("postData") + "&opensocial_owner_id=" + userId
                + "&opensocial_viewer_id=" + userId + "&opensocial_app_id=" + consumer.appId;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(call.query.getOrDefault("httpMethod", "POST"));
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int rc = connection.getResponseCode();
        InputStream in = rc < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
        }
        Map<String, Object> reply = Map.of(target, Map.of("rc", rc, "body", body.toString("UTF-8"), "headers", Map.of()));
        call.send(200, "application/json; charset=UTF-8",
                ("throw 1; < don't be evil' >" + Call.GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8));
    }

    /** OpenSocial payment: the user (3-legged signature) creates a payment to confirm on its page. */
    private void payment(Call call) throws IOException {
        String userId = signedUser(call);
        if (userId == null) {
            call.json(401, Map.of("error", "invalid signature"));
            return;
        }
        if (!call.json().has("paymentItems")) {
            call.json(400, Map.of("error", "no paymentItems"));
            return;
        }
        String paymentId = AuthRoutes.random(8);
        server.payments.put(paymentId, new String[] {userId, "initialized"});
        String site = server.adult ? "https://sample-jp.example" : "https://sample.example";
        call.json(200, Map.of("entry", Map.of("paymentId", paymentId, "status", "initialized",
                "transactionUrl", site + "/app/payment/?payment_id=" + paymentId)));
    }

    /** A game server: answers with the fields it was posted. */
    private void gameServer(Call call) throws IOException {
        call.json(200, Map.of("owner", String.valueOf(call.params().get("opensocial_owner_id")), "received", call.params()));
    }

    /**
     * The SDK's web pages: GET shows a form, POST (with the login cookies) does the page's work and
     * sends the page to the completion URL dmmsdk://complete?result=… (profile pages register the
     * game profile).
     */
    private void page(Call call) throws IOException {
        String page = call.path.replaceAll("^/app/|/$", "");
        String userId = server.exploitIds.get(String.valueOf(call.cookie("dmm_app_uid")));
        String secureOwner = server.secureIds.get(String.valueOf(call.cookie("secid")));
        if (userId == null || !call.cookie("dmm_app_uid").equals(secureOwner)) {
            call.html(401, "<html><body>ログインしてください</body></html>");
            return;
        }
        if (!"POST".equals(call.method())) {
            call.html(200, "<html><head><title>" + page + "</title></head><body><form method=\"post\">"
                    + "<input name=\"result\"><button>OK</button></form></body></html>");
            return;
        }
        StringBuilder location = new StringBuilder("dmmsdk://complete?page=" + page);
        for (String pair : call.body.split("&")) {
            if (pair.startsWith("result=")) {
                location.append('&').append(pair);
            }
        }
        if (page.equals("profile") || page.equals("register_profile")) {
            // a new registration tells the app its user id
            location.append(server.profiles.add(userId) ? "&user_id=" + userId : "");
        }
        String paymentId = call.query.get("payment_id");
        if (page.equals("payment") && paymentId != null) {
            String[] payment = server.payments.get(paymentId);
            if (payment == null || !payment[0].equals(userId)) {
                call.html(404, "<html><body>決済がありません</body></html>");
                return;
            }
            payment[1] = "paid";
            location.append("&result=").append(paymentId);
        }
        call.redirect(location.toString());
    }

    private static Map<String, Object> envelope(Object result, int errorNumber, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", errorNumber == 0 ? "OK" : "NG");
        map.put("error_number", errorNumber);
        map.put("error_message", message);
        map.put("result", result);
        return map;
    }
}
