/*
 * Holds the result of a successful login, which is only built inside the auth package, where
 * IntentFactory's checked rejects an empty unique or secure ID. In the sandbox, the open ID and
 * the access token are empty strings.
 */
package com.galratix.games.android.auth;

/**
 * ログインの結果.
 */
public class DmmGamesAndroidAuthData {

    private final String uniqueId;
    private final String secureId;
    private final String openId;
    private final String accessToken;

    DmmGamesAndroidAuthData(String uniqueId, String secureId, String openId, String accessToken) {
        this.uniqueId = uniqueId;
        this.secureId = secureId;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getSecureId() {
        return secureId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
