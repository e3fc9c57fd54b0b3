/*
 * Gson target for the sandbox login reply, with the two ids nested under body. On an API error
 * body is absent, so getData returns null and the error arrives through ApiResult.
 */
package com.galratix.asdk.core.sandbox.login;

import com.galratix.asdk.core.store.ApiResult;
import com.google.gson.annotations.SerializedName;

/**
 * サンドボックスのログイン結果 {"body":{"unique_id":"…","secure_id":"…"}}。
 */
public class LoginResult extends ApiResult {

    @SerializedName("body")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("unique_id")
        private String uniqueId;
        @SerializedName("secure_id")
        private String secureId;

        public String getUniqueId() {
            return uniqueId;
        }

        public String getSecureId() {
            return secureId;
        }
    }
}
