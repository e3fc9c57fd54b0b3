/*
 * Callback that DmmGamesWebViewActivity uses to pass on the user ID found in a completion URL.
 */
package com.galratix.games.android.webview;

/**
 * Webページが伝えたユーザーID (新規登録) を受け取ります.
 */
public interface DmmGamesSetUserIdCallback {

    void onSetUserId(String userId);
}
