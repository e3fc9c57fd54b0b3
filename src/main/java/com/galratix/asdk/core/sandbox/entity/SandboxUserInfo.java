/*
 * Persists the sandbox user's two ids in a private SharedPreferences file and writes each change
 * synchronously with commit. Logout clears both keys together. The getters return an empty string,
 * not null, when nothing is stored.
 */
package com.galratix.asdk.core.sandbox.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * サンドボックスでログインしたユーザーのID (端末に保存され、再起動後も残ります)。
 */
public class SandboxUserInfo {

    private static final String PREF_NAME = "dmmsdk_sandbox_user";
    private static final String KEY_UNIQUE_ID = "uniqueId";
    private static final String KEY_SECURE_ID = "secureId";

    private final SharedPreferences preferences;

    public SandboxUserInfo(Context context) {
        // The application context is used, so holding this object does not keep an Activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getUniqueId() {
        return preferences.getString(KEY_UNIQUE_ID, "");
    }

    public void setUniqueId(String uniqueId) {
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here, as in the other setters.
        preferences.edit().putString(KEY_UNIQUE_ID, uniqueId).commit();
    }

    public String getSecureId() {
        return preferences.getString(KEY_SECURE_ID, "");
    }

    public void setSecureId(String secureId) {
        preferences.edit().putString(KEY_SECURE_ID, secureId).commit();
    }

    /**
     * サンドボックスからのログアウト。
     */
    public void clearUserInfo() {
        // Both removals go into one editor commit, so they are applied together.
        preferences.edit().remove(KEY_UNIQUE_ID).remove(KEY_SECURE_ID).commit();
    }
}
