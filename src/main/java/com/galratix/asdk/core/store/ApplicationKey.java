/*
 * Gson target for the app's key file, mapping application_id and hash_key to fields; each getter
 * returns null when its key is missing.
 */
package com.galratix.asdk.core.store;

import com.google.gson.annotations.SerializedName;

/**
 * アプリのキー (res/raw/application_key: {"application_id":"…","hash_key":"…"})。
 */
public class ApplicationKey {

    @SerializedName("application_id")
    private String applicationId;
    @SerializedName("hash_key")
    private String hashKey;

    public String getApplicationId() {
        return applicationId;
    }

    public String getHashKey() {
        return hashKey;
    }
}
