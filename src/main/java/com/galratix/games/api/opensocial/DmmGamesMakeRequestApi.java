/*
 * Process-wide holders for the makeRequest state: the logged-in user's unique id, the security
 * token and the endpoint URL. Each is a volatile static, so a value set on one thread is visible
 * to readers on others. All three stay null until they are set.
 */
package com.galratix.games.api.opensocial;

/**
 * makeRequest (ゲームサーバーへの署名付きPOST) の状態: ログインしたユーザー、st、通信先.
 */
public final class DmmGamesMakeRequestApi {

    private static volatile String uniqueId;
    private static volatile String securityToken;
    private static volatile String endpoint;

    private DmmGamesMakeRequestApi() {
    }

    public static void setUniqueId(String id) {
        uniqueId = id;
    }

    public static String getUniqueId() {
        return uniqueId;
    }

    public static void setSecurityToken(String st) {
        securityToken = st;
    }

    public static String getSecurityToken() {
        return securityToken;
    }

    public static void setEndpoint(String makeRequestEndpoint) {
        endpoint = makeRequestEndpoint;
    }

    public static String getEndpoint() {
        return endpoint;
    }
}
