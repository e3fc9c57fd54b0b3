/*
 * Keeps the state of the login screen's save-login-id checkbox and the saved id in a separate
 * private preferences file. Each change is committed immediately.
 */
package com.galratix.asdk.core.sandbox.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * サンドボックスのログイン画面の「ログインIDを保存」の状態と保存したログインID。
 */
public class SaveLoginInfo {

    private static final String PREF_NAME = "dmmsdk_sandbox_login";
    private static final String KEY_LOGIN_ID = "saveLoginId";
    private static final String KEY_CHECK = "saveLoginIdCheck";

    private final SharedPreferences preferences;

    public SaveLoginInfo(Context context) {
        // Uses the given context directly; SharedPreferences looked up by name resolve to the same
        // per-app file from any context.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getSaveLoginId() {
        return preferences.getString(KEY_LOGIN_ID, null);
    }

    /**
     * @param loginId 保存するログインID (null: 削除)
     */
    public void setSaveLoginId(String loginId) {
        // Putting null removes the key, so getSaveLoginId returns null again afterwards.
        preferences.edit().putString(KEY_LOGIN_ID, loginId).commit();
    }

    public boolean getSaveLoginIdCheck() {
        // Returns false until a checkbox state has been saved.
        return preferences.getBoolean(KEY_CHECK, false);
    }

    public void setSaveLoginIdCheck(boolean check) {
        preferences.edit().putBoolean(KEY_CHECK, check).commit();
    }
}
