/*
 * Holds the parsed reply of the access-token refresh call: Gson fills the body field from the JSON
 * key "body", and the nested Data reports through its result flag whether the refresh succeeded.
 */
package com.galratix.asdk.core.anystore.entity;

import com.galratix.asdk.core.store.ApiResult;
import com.google.gson.annotations.SerializedName;

/**
 * dmm.com APIリフレッシュアクセストークンListener格納用クラス
 */
public class DmmGamesApiRefreshAccessTokenEntity extends ApiResult {

    /**
     * データ
     */
    @SuppressWarnings("unused")
    @SerializedName("body")
    private Data body;

    public Data getData() {
        return this.body;
    }

    public void setData(final Data data) {
        body = data;
    }

    /**
     * dmm.com APIリフレッシュアクセストークンListener格納用内部クラス
     */
    public class Data {
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("result")
        private boolean result;

        /**
         * The flag is a primitive, so a reply without "result" reads as false.
         */
        public boolean isSuccess() {
            return result;
        }
    }
}
