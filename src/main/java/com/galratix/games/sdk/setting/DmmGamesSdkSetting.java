/*
 * Settings the SDK reads from the host app: identity and OAuth credentials, mode and environment,
 * the game and main activity names, the web view timeout, event id lists, and whether the
 * maintenance API is skipped.
 */
package com.galratix.games.sdk.setting;

import java.util.List;

/**
 * DMM GAMES Store SDKの設定. アプリやゲームエンジンが実装して DmmGamesStoreSdk.createInstance に渡します.
 */
public interface DmmGamesSdkSetting {

    String getSdkVersion();

    String getAppId();

    String getConsumerKey();

    String getConsumerSecret();

    DevelopmentMode getDevelopmentMode();

    Environment getEnvironment();

    String getGameName();

    /**
     * @return ログイン後に起動するActivityの完全修飾クラス名
     */
    String getMainActivityName();

    String getOauthSignaturePublicKey();

    /**
     * @return WebViewの読み込みのタイムアウト (ms、0以下: なし)
     */
    long getWebViewTimeoutMillis();

    List<Long> getFirstBootEventIds();

    List<Long> getBootEventIds();

    List<Long> getSignupEventIds();

    List<Long> getSpendEventIds();

    boolean isSkipMaintenanceApi();
}
