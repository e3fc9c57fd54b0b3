/*
 * Keeps one games-API access token per app in SharedPreferences with a one-hour local expiry and
 * hands it out through callbacks. callAccessToken returns the stored token at once while it is
 * unexpired. Otherwise it asks the access-token endpoint for a new one; when an older token
 * existed and preLogin is false, it confirms the swap through the refresh endpoint before saving.
 * secureConnect wraps a DmmGamesApiConnection so that it starts with the resulting token. One
 * instance is shared process-wide through getInstance, and the token state lives in the
 * preferences file rather than in fields.
 */
package com.galratix.asdk.core.anystore.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.galratix.asdk.core.anystore.connection.DmmGamesApiAccessTokenConnection;
import com.galratix.asdk.core.anystore.connection.DmmGamesApiConnection;
import com.galratix.asdk.core.anystore.connection.DmmGamesApiRefreshAccessTokenConnection;
import com.galratix.asdk.core.anystore.entity.DmmGamesApiAccessTokenEntity;
import com.galratix.asdk.core.anystore.entity.DmmGamesApiRefreshAccessTokenEntity;
import com.galratix.asdk.core.store.DmmApiError;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.util.DmmCommonUtil;

import java.util.Date;
import java.util.HashMap;

public final class GamesAuthAgent {

    private static final String TAG = "GamesAuthAgent";

    // アクセストークン設定
    private static final String PREF_NAME = "dmmsdk_pref_games_accesstoken";
    /**
     * The token and its expiry are stored under these two keys in the same preferences file.
     */
    private static final String KEY_ACCESSTOKEN = "accesstoken";
    private static final String KEY_ACCESSTOKEN_EXPIRE = "accesstoken_expire";
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); a token saved at 1,000,000 ms gets
     * the expiry 4,600,000 ms.
     */
    private static final long EXPIRE_TIME_MS = 60 * 60 * 1000;

    private static GamesAuthAgent sInstance;
    /**
     * Used for every preference read and write and for building both connections.
     */
    private Context mContext;

    private GamesAuthAgent(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance; the context
     * argument only matters on the very first call.
     */
    public static synchronized GamesAuthAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GamesAuthAgent(context);
        }
        return sInstance;
    }

    /**
     * Same as passing false, false: reuse a valid stored token, and when a new token is fetched
     * over an existing one, confirm it through the refresh endpoint.
     */
    public boolean callAccessToken(final DmmGamesTokenListener listener) {
        return callAccessToken(listener, false, false);
    }

    /**
     * The result reaches the listener synchronously when a stored token is still valid, and
     * otherwise later from the network callbacks. The boolean is true in the cached case and
     * otherwise whatever connect() returns, which is always true. reaccessFlag forces a fetch, and
     * preLogin skips the refresh confirmation.
     */
    public boolean callAccessToken(final DmmGamesTokenListener listener,
                            final boolean reaccessFlag, final boolean preLogin) {
        // Clearing first makes currentAccessToken empty below, so the fetched token is saved
        // directly without the refresh step.
        if (reaccessFlag) {
            resetAccessToken();
        }

        // Captured before the request so the callbacks can tell whether a token existed and can
        // send it as the old token.
        final String currentAccessToken = getAccessToken();
        // Example: a token saved at 1,000,000 ms is reused through 4,600,000 ms and refetched from
        // 4,600,001 ms on; an empty token is refetched regardless of its expiry.
        if (!DmmCommonUtil.isEmpty(currentAccessToken)
                && !needRefreshAccessToken()) {
            listener.onSuccess(currentAccessToken);
            return true;
        }

        DmmGamesApiAccessTokenConnection<DmmGamesApiAccessTokenEntity> connect =
                new DmmGamesApiAccessTokenConnection<>(
                        mContext, DmmGamesApiAccessTokenEntity.class,
                        new DmmListener<DmmGamesApiAccessTokenEntity>() {

                            @Override
                            public void onResponse(DmmGamesApiAccessTokenEntity response) {
                                final String accessToken = response.getData().getAccessToken();
                                // With no previous token there is nothing to confirm.
                                if (DmmCommonUtil.isEmpty(currentAccessToken)) {
                                    // Saving before notifying lets the listener read the new token
                                    // back through getAccessToken.
                                    saveAccessToken(accessToken);
                                    listener.onSuccess(accessToken);
                                } else if (preLogin) {
                                    saveAccessToken(accessToken);
                                    listener.onSuccess(accessToken);
                                } else {
                                    // アクセストークンがあり、ゲームプラットフォーム側で再発行が必要な場合、ゲームプラットフォーム側へ再発行要求(prelogin)
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // The refresh call carries an empty parameter map, which
                                    // passes validation because this connection requires no
                                    // parameters.
                                    DmmGamesApiRefreshAccessTokenConnection<DmmGamesApiRefreshAccessTokenEntity> refreshConn =
                                            new DmmGamesApiRefreshAccessTokenConnection<>(
                                                    mContext,
                                                    map,
                                                    DmmGamesApiRefreshAccessTokenEntity.class,
                                                    new DmmListener<DmmGamesApiRefreshAccessTokenEntity>() {
                                                        @Override
                                                        public void onResponse(DmmGamesApiRefreshAccessTokenEntity response) {
                                                            // The new token is saved only after confirmation, so
                                                            // on a refusal or an error the previous token stays
                                                            // stored.
                                                            if (response.getData().isSuccess()) {
                                                                saveAccessToken(accessToken);
                                                                listener.onSuccess(accessToken);
                                                            } else {
                                                                // A refusal from the refresh endpoint is reported as
                                                                // a locally built error.
                                                                DmmApiError error = new DmmApiError(DmmApiError.REFRESH_TOKEN_REFUSED);
                                                                listener.onFailure(error);
                                                            }
                                                        }

                                                        @Override
                                                        public void onErrorResponse(DmmApiError error) {
                                                            listener.onFailure(error);
                                                        }
                                                    });
                                    // Sends the new token as x-access-token and the previous one
                                    // as x-access-token-old, with the parameter-error toast
                                    // enabled.
                                    refreshConn.connectSecure(accessToken, currentAccessToken);
                                }
                            }

                            @Override
                            public void onErrorResponse(DmmApiError error) {
                                // Errors from the access-token request go straight to the caller's
                                // listener.
                                listener.onFailure(error);
                            }
                        });
        // The request runs asynchronously, and the listener is called later from its callbacks.
        return connect.connect();
    }

    private void saveAccessToken(String token) {
        // Each save restarts the one-hour window from the current time.
        final long tokenExpire = System.currentTimeMillis() + EXPIRE_TIME_MS;

        SharedPreferences setting = mContext.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // Two separate edits apply the token and then its expiry; apply updates the in-memory
        // preferences at once and writes to disk in the background, so reads that follow see both
        // values.
        setting.edit().putString(KEY_ACCESSTOKEN, token).apply();
        setting.edit().putLong(KEY_ACCESSTOKEN_EXPIRE, tokenExpire).apply();
    }

    private void resetAccessToken() {
        // Stores an empty token with a fresh expiry, which callAccessToken treats as having no
        // token.
        saveAccessToken("");
    }

    public boolean secureConnect(final DmmGamesApiConnection connection) {
        // Default flags: no forced refetch, refresh confirmation on.
        return secureConnect(connection, false, false);
    }

    /**
     * When the token server refuses, the connection is never started and its listener gets the
     * error.
     */
    public boolean secureConnect(final DmmGamesApiConnection connection,
                                 final boolean reaccessFlag,
                                 final boolean preLogin) {

        // The wrapped connection is started only once a token is available; on a token failure,
        // its own listener gets onErrorResponse instead.
        return callAccessToken(new DmmGamesTokenListener() {
            @Override
            public void onSuccess(String accessToken) {
                // The single-argument connectSecure shows the parameter-error toast and uses no
                // caching and no tag.
                connection.connectSecure(accessToken);
            }

            @Override
            public void onFailure(DmmApiError error) {
                connection.getListener().onErrorResponse(error);
            }

        }, reaccessFlag, preLogin);
    }

    /**
     * True once the current time is strictly past the stored expiry; when nothing is stored, the
     * default of 0 makes it true.
     */
    public boolean needRefreshAccessToken() {
        final long savedTime = getAccessTokenExpire();
        Date nowDate = new Date(System.currentTimeMillis());
        Date saveDate = new Date(savedTime);
        return nowDate.compareTo(saveDate) > 0;
    }

    public String getAccessToken() {
        SharedPreferences setting = mContext.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been saved yet.
        return setting.getString(KEY_ACCESSTOKEN, "");
    }

    public long getAccessTokenExpire() {
        SharedPreferences setting = mContext.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return setting.getLong(KEY_ACCESSTOKEN_EXPIRE, 0);
    }

    /**
     * Callback for callAccessToken: onSuccess receives the token, and onFailure receives the error
     * from either endpoint or the locally built refusal.
     */
    public interface DmmGamesTokenListener {

        void onSuccess(String accessToken);

        void onFailure(DmmApiError error);
    }

}
