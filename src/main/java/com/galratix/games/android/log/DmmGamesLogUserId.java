/*
 * Gives the user ID for usage logs: a random UUID that is created on the first call, stored in
 * SharedPreferences and returned as it is afterwards. The method is synchronized, so two first
 * calls in one process cannot make two different IDs.
 */
package com.galratix.games.android.log;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 利用ログのユーザーID: インストールごとの値 (初回に作成して保存).
 */
public final class DmmGamesLogUserId {

    private static final String PREF_NAME = "dmm_games_log";
    private static final String KEY_USER_ID = "userIdForLog";

    private DmmGamesLogUserId() {
    }

    public static synchronized String getUserIdForLog(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String userId = preferences.getString(KEY_USER_ID, null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                // apply writes in the background, but the value is already in the in-memory
                // preferences, so the next call reads it back.
                preferences.edit().putString(KEY_USER_ID, userId).apply();
            }
            return userId;
        } catch (RuntimeException e) {
            // On a runtime failure, an empty string is returned and nothing is stored, so the next
            // call tries again.
            return "";
        }
    }
}
