/*
 * Reports one page view with a GET to a fixed log URL that carries the URL-encoded user and app
 * ids, on a new thread for each call. Any failure, including a null id, is caught and written to
 * the debug log.
 */
package com.galratix.games.report;

import com.galratix.games.http.DmmGamesHttp;
import com.galratix.games.log.Log;

import java.net.URLEncoder;

/**
 * ページビューの送信 (別スレッド、失敗は無視).
 */
public final class DmmGamesPageView {

    private static final String URL_FORMAT = "https://log.example/freegame_app_access.php?user_id=%s&app_id=%s&device=android_app";

    private DmmGamesPageView() {
    }

    public static void sendPv(final String appId, final String userId) {
        new Thread(() -> {
            try {
                DmmGamesHttp.request(String.format(URL_FORMAT, URLEncoder.encode(userId, "UTF-8"),
                        URLEncoder.encode(appId, "UTF-8")), null, null);
            } catch (Exception e) {
                Log.debug().println("page view not sent: " + e);
            }
        }, "DmmGamesPageView").start();
    }
}
