/*
 * Serves the store's home info, app detail, maintenance, APK and games-token APIs from the
 * StandIn's app ids, version and switches. The detail and grade routes need an access token from
 * /user/v1/access-token, and only this object holds those tokens. The APK is a generated 512 KB
 * array that depends on the app id and apkVersion. It goes out in 64 KB chunks with a 50 ms pause
 * after each, and a Range with a nonzero start gets 206.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The game store's web APIs. */
final class StoreRoutes {
    static final String STORE_HOST = "games.store.example";
    static final String GAMES_API_HOST = "personal.games-api.example";
    static final String PERSONAL_STORE_HOST = "personal.games.store.example";
    static final int APK_SIZE = 512 * 1024;

    private final StandIn server;
    /** games access tokens issued */
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    StoreRoutes(StandIn server) {
        this.server = server;
    }

    void register() {
        server.route(STORE_HOST, "/home/api/v1/info/", this::homeInfo);
        server.route(STORE_HOST, "/img/", call -> call.send(200, "image/png", StandIn.PNG));
        server.route(STORE_HOST, "/detail/api/v1/android-app/", this::apkDetail);
        for (String storeApi : new String[] {"api.store.example", "stg-api.store.example", "dev-api.store.example"}) {
            server.route(storeApi, "/app/maintenance/", this::maintenance);
        }
        server.route(STORE_HOST, "/apk/", this::apk);
        server.route(GAMES_API_HOST, "/user/v1/access-token", call -> {
            String token = AuthRoutes.random(16);
            accessTokens.add(token);
            call.json(200, Map.of("body", Map.of("access_token", token)));
        });
        server.route(GAMES_API_HOST, "/user/v1/refresh-access-token", call -> call.json(200, Map.of("body", Map.of("result",
                accessTokens.contains(call.header("x-access-token")) && accessTokens.contains(call.header("x-access-token-old"))))));
        server.route(PERSONAL_STORE_HOST, "/user/v1/grade/", call -> {
            if (authorized(call)) {
                call.json(200, Map.of("body", Map.of("grade", 1)));
            }
        });
    }

    private boolean authorized(Call call) throws IOException {
        if (accessTokens.contains(call.header("x-access-token"))) {
            return true;
        }
        call.json(401, Map.of("error", Map.of("code", 401, "message", "アクセストークンが正しくありません", "url", "")));
        return false;
    }

    /** The Android app's details: the app of the settings resource, its latest version and APK. */
    private void apkDetail(Call call) throws IOException {
        String appId = call.query.get("app_id");
        if (!authorized(call)) {
            return;
        }
        if (!server.appIds.contains(appId)) {
            call.json(200, Map.of("error", Map.of("code", 404, "message", "アプリがありません", "url", "")));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("app_id", appId);
        body.put("app_title", "サンプルゲーム");
        body.put("app_version_code", server.apkVersion);
        body.put("app_version_name", "1." + server.apkVersion);
        body.put("update_date", "2026-12-01");
        body.put("file_size", APK_SIZE / 1024.0 / 1024.0);
        body.put("package_src", "https://" + STORE_HOST + "/img/package_" + appId + ".png");
        body.put("thumbnail", "https://" + STORE_HOST + "/img/thumbnail_" + appId + ".png");
        body.put("download_url", "https://" + STORE_HOST + "/apk/" + appId + ".apk");
        body.put("download_log_url", "https://log.example/download.php?app_id=" + appId + "%s");
        body.put("package_name", server.appPackage);
        call.json(200, Map.of("body", body));
    }

    /** The APK of an app's latest version: HEAD gives its length, GET its bytes (a Range: 206). */
    private void apk(Call call) throws IOException {
        String appId = call.path.replaceAll("^/apk/|\\.apk$", "");
        if (!server.appIds.contains(appId)) {
            call.html(404, "<html><body>not found</body></html>");
            return;
        }
        byte[] apk = new byte[APK_SIZE];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31 + appId.hashCode() + server.apkVersion);
        }
        com.sun.net.httpserver.Headers headers = call.exchange.getResponseHeaders();
        headers.set("Content-Type", "application/vnd.android.package-archive");
        if ("HEAD".equals(call.method())) {
            headers.set("Content-Length", String.valueOf(apk.length));
            call.exchange.sendResponseHeaders(200, -1);
            call.exchange.close();
            return;
        }
        if ("down".equals(server.apk)) {
            call.html(503, "<html><body>busy</body></html>");
            return;
        }
        int start = 0;
        int end = apk.length - 1;
        String range = "whole".equals(server.apk) ? null : call.header("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Math.min(Integer.parseInt(bounds[0]), apk.length);
            end = bounds[1].isEmpty() ? end : Math.min(Integer.parseInt(bounds[1]), end);
        }
        if (start > 0) {
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
        }
        call.exchange.sendResponseHeaders(start > 0 ? 206 : 200, end - start + 1);
        try (java.io.OutputStream out = call.exchange.getResponseBody()) {
            // at a phone's pace: 64 KB every 50 ms
            for (int offset = start; offset <= end; offset += 64 * 1024) {
                out.write(apk, offset, Math.min(64 * 1024, end - offset + 1));
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** An app's maintenance (the app-state hook's maintenance and message). */
    private void maintenance(Call call) throws IOException {
        if (!server.appIds.contains(call.query.get("app_id"))) {
            call.json(404, Map.of("error", "no such app"));
            return;
        }
        Map<String, Object> maintenance = new LinkedHashMap<>();
        maintenance.put("is_maintenance", server.maintenance);
        maintenance.put("title", server.maintenance ? "メンテナンスのお知らせ" : null);
        maintenance.put("message", server.maintenanceMessage);
        call.json(200, Map.of("maintenance", maintenance));
    }

    /** Home info: the free games recommended on the general or the adult store (is_adult 0 / 1). */
    private void homeInfo(Call call) throws IOException {
        String adult = call.query.get("is_adult");
        if ("down".equals(server.storeHome)) {
            call.html(503, "<html><body>503</body></html>");
            return;
        }
        if ("error".equals(server.storeHome)) {
            call.json(200, Map.of("error", Map.of("code", 503, "message", "ストアはメンテナンス中です", "url", "")));
            return;
        }
        if (!"0".equals(adult) && !"1".equals(adult)) {
            call.json(200, Map.of("error", Map.of("code", 400, "message", "is_adultが正しくありません", "url", "")));
            return;
        }
        List<Map<String, Object>> games = new ArrayList<>();
        // every store lists the sandbox app itself, an Android game new this week, another one and a
        // browser game
        String prefix = "1".equals(adult) ? "2002" : "1001";
        String[] titles = "1".equals(adult)
                ? new String[] {"夜の迷宮", "魔界カード", "ブラウザ大戦"}
                : new String[] {"ファンタジー冒険", "パズルの森", "ブラウザ戦記"};
        games.add(game("900001", "サンプルゲーム", false, true));
        games.add(game(prefix + "01", titles[0], true, true));
        games.add(game(prefix + "02", titles[1], false, true));
        games.add(game(prefix + "03", titles[2], false, false));
        Map<String, Object> recommended = new LinkedHashMap<>();
        recommended.put("key_visual_url", "https://" + STORE_HOST + "/img/key_" + adult + ".png");
        recommended.put("key_application", games.get(1));
        recommended.put("list", games);
        call.json(200, Map.of("body", Map.of("free_recommended", recommended)));
    }

    private static Map<String, Object> game(String appId, String title, boolean isNew, boolean android) {
        Map<String, Object> game = new LinkedHashMap<>();
        game.put("app_id", appId);
        game.put("title", title);
        game.put("image_url", "https://" + STORE_HOST + "/img/" + appId + ".png");
        game.put("is_new", isNew);
        game.put("is_android_app", android);
        game.put("is_browser_game", !android);
        return game;
    }
}
