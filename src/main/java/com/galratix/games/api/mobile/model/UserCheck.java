/*
 * Gson model of the User.Check result: the user id, the security token sent as st, and an OAuth
 * token with its secret.
 */
package com.galratix.games.api.mobile.model;

import com.google.gson.annotations.SerializedName;

/**
 * User.Check (エラー番号 2000: プロフィール未登録).
 */
public class UserCheck extends MobileApiModel<UserCheck.Entry> {

    /**
     * Any key missing from the reply leaves its field null.
     */
    public static class Entry {
        @SerializedName("user_id")
        private String userId;
        @SerializedName("st")
        private String securityToken;
        @SerializedName("oauth_token")
        private String oAuthToken;
        @SerializedName("oauth_token_secret")
        private String oAuthTokenSecret;

        public String getUserId() {
            return userId;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public String getOAuthToken() {
            return oAuthToken;
        }

        public String getOAuthTokenSecret() {
            return oAuthTokenSecret;
        }
    }
}
