package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The game store's web APIs. */
final class StoreRoutes {
    static final String STORE_HOST = "games.store.example";

    private final StandIn server;

    StoreRoutes(StandIn server) {
        this.server = server;
    }

    void register() {
        server.route(STORE_HOST, "/home/api/v1/info/", this::homeInfo);
        server.route(STORE_HOST, "/img/", call -> call.send(200, "image/png", StandIn.PNG));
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
