/*
 * Gson target for an access token reply: the token sits under body.access_token, while an API
 * error arrives through the inherited ApiResult error, and getData() then returns null.
 */
package com.galratix.asdk.core.anystore.entity;

import com.galratix.asdk.core.store.ApiResult;
import com.google.gson.annotations.SerializedName;

/**
 * dmm.com APIアクセストークンListener格納用クラス
 */
public class DmmGamesApiAccessTokenEntity extends ApiResult {

    /**
     * データ
     */
    @SerializedName("body")
    private Data body;

    public Data getData() {
        return this.body;
    }

    /**
     * dmm.com APIアクセストークンListener格納用内部クラス
     */
    public class Data {
        /**
         * Parsed from the key access_token; null if that key is absent.
         */
        @SerializedName("access_token")
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }
}
