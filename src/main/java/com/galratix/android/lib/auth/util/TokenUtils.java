/*
 * Obtains tokens from TokenApi, stores them in TokenPreference and reads them back. publishToken
 * trades an authorization code for tokens and verifies the returned ID token against the
 * configured secret key. It then saves them and calls exchangeToken, whose saved response ends the
 * chain with onCompleteLogin. refreshAccessToken runs the same second half through the
 * refresh-token grant once the stored expiry is near. Each network step starts only from the
 * previous step's success callback, so the calls run strictly in sequence. Their outcomes reach
 * the TokenEventListener through the static notify helpers, which accept a null listener.
 */
package com.galratix.android.lib.auth.util;

import android.content.Context;

import com.galratix.android.lib.auth.Auth;
import com.galratix.android.lib.auth.listener.TokenEventListener;
import com.galratix.android.lib.auth.preference.TokenPreference;
import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.android.lib.coresdk.network.HttpClient;
import com.galratix.android.lib.coresdk.network.openapi.OpenApiCallback;
import com.galratix.android.lib.coresdk.network.openapi.TokenApi;
import com.galratix.android.lib.coresdk.network.openapi.model.ErrorModel;
import com.galratix.android.lib.coresdk.network.openapi.model.IdToken;
import com.galratix.android.lib.coresdk.network.openapi.model.Token;
import com.galratix.android.lib.coresdk.parser.JsonParser;
import com.galratix.android.lib.coresdk.parser.ParseException;
import com.galratix.android.lib.coresdk.utility.DateUtil;
import com.galratix.android.lib.coresdk.utility.JWTUtil;
import com.galratix.android.lib.coresdk.utility.L;
import com.galratix.android.lib.coresdk.utility.StringUtil;

import java.security.cert.CertificateException;
import java.util.Date;

/**
 * トークン
 *
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class TokenUtils {
    /**
     * Context
     */
    private Context context;

    /**
     * トークンコンストラクタ
     *
     * @param context Context
     */
    public TokenUtils(Context context) {
        this.context = context;
    }

    /**
     * トークン情報保存
     *
     * @param tokenBaseModel トークン情報
     */
    public Token save(Token tokenBaseModel) {
        TokenPreference preference = new TokenPreference(context);

        // Loading first keeps stored fields this response does not replace: refreshToken and
        // idToken are overwritten only when non-blank, so a response without a new refresh token
        // keeps the old one.
        preference.load();
        preference.accessToken = tokenBaseModel.body.accessToken;
        preference.tokenType = tokenBaseModel.body.tokenType;
        // expiresIn is stored unchanged; refreshAccessToken later reads this value as seconds
        // since the epoch.
        preference.tokenExpire = tokenBaseModel.body.expiresIn;
        preference.tokenScope = tokenBaseModel.body.scope;
        if (!StringUtil.isBlank(tokenBaseModel.body.refreshToken)) {
            preference.refreshToken = tokenBaseModel.body.refreshToken;
        }
        if (!StringUtil.isBlank(tokenBaseModel.body.idToken)) {
            preference.idToken = tokenBaseModel.body.idToken;
        }

        preference.save();
        return tokenBaseModel;
    }

    /**
     * AccessTokenの取得
     *
     * @return AccessToken
     */
    public String getAccessToken() {
        TokenPreference preference = new TokenPreference(context);
        preference.load();

        // A blank stored value (null, empty or whitespace, as StringUtil.isBlank decides) comes
        // back as an empty string, which is how the other String getters here behave too.
        if (!StringUtil.isBlank(preference.accessToken)) {
            return preference.accessToken;
        } else {
            return "";
        }
    }

    /**
     * TokenTypeの取得
     *
     * @return TokenType
     */
    public String getTokenType() {
        TokenPreference preference = new TokenPreference(context);
        preference.load();

        if (!StringUtil.isBlank(preference.tokenType)) {
            return preference.tokenType;
        } else {
            return "";
        }
    }

    /**
     * TokenExpireの取得
     *
     * @return TokenExpire
     */
    public Integer getTokenExpire() {
        TokenPreference preference = new TokenPreference(context);
        preference.load();

        // Unlike the String getters this can return null, which refreshAccessToken treats as
        // having no login to refresh.
        return preference.tokenExpire;
    }

    /**
     * TokenScopeの取得
     *
     * @return TokenScope
     */
    public String getTokenScope() {
        TokenPreference preference = new TokenPreference(context);
        preference.load();

        if (!StringUtil.isBlank(preference.tokenScope)) {
            return preference.tokenScope;
        } else {
            return "";
        }
    }

    /**
     * RefreshTokenの取得
     *
     * @return RefreshToken
     */
    public String getRefreshToken() {
        TokenPreference preference = new TokenPreference(context);
        preference.load();

        if (!StringUtil.isBlank(preference.refreshToken)) {
            return preference.refreshToken;
        } else {
            return "";
        }
    }

    /**
     * RowIdTokenの取得
     *
     * @return IdToken
     */
    public String getRowIdToken() {
        TokenPreference preference = new TokenPreference(context);
        preference.load();

        if (!StringUtil.isBlank(preference.idToken)) {
            return preference.idToken;
        } else {
            return "";
        }
    }

    /**
     * UserIdの取得
     *
     * @return UserId
     */
    public String getUserId() {
        // JWTUtil extracts the payload section of the stored ID token, which is parsed into
        // IdToken; a ParseException is logged and gives an empty user id instead of propagating.
        String idToken = getRowIdToken();
        String payLoadString = JWTUtil.getPayload(idToken);
        JsonParser jsonParser = new JsonParser();
        String userId;
        try {
            IdToken idTokenBaseModel = jsonParser.parse(payLoadString, IdToken.class);
            userId = idTokenBaseModel.userId;
        } catch (ParseException e) {
            userId = "";
            L.e(e);
        }
        return userId;
    }

    /**
     * トークン情報を削除
     */
    public void clearToken() {
        TokenPreference preference = new TokenPreference(context);
        preference.clear();
    }

    /**
     * tokenの発行
     *
     * @param httpClient             HttpClient
     * @param authorizationCode      AuthorizationCode
     * @param tokenEventListener     TokenEventListener
     */
    public void publishToken(final HttpClient httpClient, String authorizationCode, final TokenEventListener tokenEventListener) {

        // A null or empty code is reported as a cancel, and in that case no start event is sent
        // and no request is made.
        if (authorizationCode == null || authorizationCode.length() == 0) {
            notifyLoginCancel(tokenEventListener);
            return;
        }

        // Start is reported once, before connecting.
        notifyPublishStart(tokenEventListener);

        TokenApi api = new TokenApi(context);
        api.useAuthorizationToken(authorizationCode);
        api.connect(httpClient, new OpenApiCallback<Token>() {
            @Override
            public void onSuccess(Token token) {
                onTokenReceived(token);
            }

            @Override
            public void onStart() {
                L.d("トークン発行処理開始");
            }

            public void onTokenReceived(Token tokenBaseModel) {
                // The ID token is checked with the configured secret key before anything is
                // stored; on CertificateException control goes to onError, which logs out and
                // reports onFailedLogin, and the return keeps the unverified tokens from being
                // saved.
                String secretKey = ConfigProperty.SECRET_KEY.getValue(context);
                try {
                    JWTUtil.certificate(tokenBaseModel.body.idToken, secretKey);
                    L.d("IDトークン認証成功");
                } catch (CertificateException e) {
                    onError(e);
                    return;
                }
                // Saving before exchangeToken means the new refresh token and ID token are already
                // stored even if the exchange that follows fails.
                TokenUtils.this.save(tokenBaseModel);
                exchangeToken(httpClient, tokenEventListener, tokenBaseModel.body.accessToken);
            }

            @Override
            public void onFailure(ErrorModel errorModel) {
                L.d("トークン発行失敗");
                // Any failure, error or cancel of this first request calls Auth.logout before the
                // listener is told.
                Auth.logout(context);
                HttpError httpError = new HttpError(errorModel);
                notifyLoginFailed(tokenEventListener, httpError);
            }

            @Override
            public void onError(Throwable throwable) {
                L.d("トークン発行失敗");
                Auth.logout(context);
                HttpError httpError = new HttpError(throwable);
                notifyLoginFailed(tokenEventListener, httpError);
            }

            @Override
            public void onCancel() {
                L.d("トークン発行キャンセル");
                Auth.logout(context);
                notifyLoginCancel(tokenEventListener);
            }

        });

    }

    /**
     * トークン延長
     *
     * @param client        HttpClient
     * @param eventListener TokenEventListener
     * @param accessToken   アクセストークン
     */
    private void exchangeToken(final HttpClient client, final TokenEventListener eventListener, String accessToken) {

        // A blank access token ends the chain here after logging, and on this path the listener
        // receives no callback.
        if (StringUtil.isBlank(accessToken)) {
            L.e("パラメータがNullです");
            return;
        }

        TokenApi api = new TokenApi(context);
        api.useExchangeToken(accessToken);
        api.connect(client, new OpenApiCallback<Token>() {
            @Override
            public void onSuccess(Token token) {
                onTokenReceived(token);
            }

            @Override
            public void onStart() {
                L.d("トークン延長処理開始");
            }

            public void onTokenReceived(Token tokenBaseModel) {
                L.d("トークン延長成功");
                // This second save overwrites access token, type, expiry and scope with the
                // exchanged values; onCompleteLogin is then the single success signal for both
                // publishToken and refreshAccessToken.
                TokenUtils.this.save(tokenBaseModel);
                notifyLoginComplete(eventListener);
            }

            @Override
            public void onFailure(ErrorModel errorModel) {
                // Unlike the first request, exchange failures do not log out, so the tokens saved
                // by the previous step stay stored.
                L.d("トークン延長失敗");
                HttpError httpError = new HttpError(errorModel);
                notifyLoginFailed(eventListener, httpError);
            }

            @Override
            public void onError(Throwable throwable) {
                L.d("トークン延長失敗");
                HttpError httpError = new HttpError(throwable);
                notifyLoginFailed(eventListener, httpError);
            }

            @Override
            public void onCancel() {
                L.d("トークン延長キャンセル");
                notifyLoginCancel(eventListener);
            }

        });
    }

    /**
     * token再発行
     *
     * @param httpClient    HttpClient
     * @param eventListener TokenEventListener
     */
    public void refreshAccessToken(final HttpClient httpClient, final TokenEventListener eventListener) {
        // With no stored expiry (no login) there is nothing to refresh, which is reported as a cancel.
        Integer tokenExpire = getTokenExpire();
        if (tokenExpire == null) {
            notifyLoginCancel(eventListener);
            return;
        }
        // Multiplying by 1000L widens the int to long, so seconds become milliseconds without int
        // overflow; 2000000 seconds becomes 2000000000 ms.
        long expire = tokenExpire * 1000L;

        // Refresh starts once expiry falls within the next hour. An expiry 30 minutes away gives
        // now+60min > expiry, so a refresh runs.
        // 1時間分をバッファにします。
        Date current = new Date(System.currentTimeMillis() + DateUtil.LONG_DATE_TIME_HOUR);
        Date expireDate = new Date(expire);

        L.e("current：" + current.toString());
        L.e("expireDate：" + expireDate.toString());

        // compareTo returns a positive value only when now plus the buffer is later than the
        // expiry, so an expiry exactly one hour away does not refresh and is reported as a cancel.
        if (current.compareTo(expireDate) > 0) {
            refreshAccessTokenWithRefreshToken(httpClient, eventListener);
        } else {
            L.d(String.format("トークン有効期間に猶予があるためリフレッシュしませんでした。(%s)", expireDate.toString()));
            // Skipping the refresh is reported through onCancelLogin, the same signal used when no
            // expiry is stored or no authorization code was given.
            notifyLoginCancel(eventListener);
        }
    }

    /**
     * トークン再発行
     *
     * @param client        HttpClient
     * @param eventListener TokenEventListener
     */
    private void refreshAccessTokenWithRefreshToken(final HttpClient client, final TokenEventListener eventListener) {
        String refreshToken = getRefreshToken();

        // Without a stored refresh token the refresh ends here after logging, and the listener
        // receives no callback.
        if (StringUtil.isBlank(refreshToken)) {
            L.e("パラメータがNullです");
            return;
        }

        TokenApi api = new TokenApi(context);
        api.useRefreshToken(refreshToken);
        api.connect(client, new OpenApiCallback<Token>() {
            @Override
            public void onSuccess(Token token) {
                onTokenReceived(token);
            }

            @Override
            public void onStart() {
                L.d("トークンリフレッシュ処理開始");
            }

            public void onTokenReceived(Token tokenBaseModel) {
                L.d("トークンリフレッシュ成功");
                TokenUtils.this.save(tokenBaseModel);
                // As after the first code request, the refreshed tokens are saved and then
                // exchanged, so completion is reported only after both requests succeed.
                exchangeToken(client, eventListener, tokenBaseModel.body.accessToken);
            }

            @Override
            public void onFailure(ErrorModel errorModel) {
                // Refresh failures report onFailedLogin without logging out, leaving the stored
                // tokens in place.
                HttpError httpError = new HttpError(errorModel);
                notifyLoginFailed(eventListener, httpError);
            }

            @Override
            public void onError(Throwable throwable) {
                HttpError httpError = new HttpError(throwable);
                notifyLoginFailed(eventListener, httpError);
            }

            @Override
            public void onCancel() {
                L.d("トークンリフレッシュキャンセル");
                notifyLoginCancel(eventListener);
            }

        });
    }

    /**
     * ログイン開始通知
     *
     * @param eventListener TokenEventListener
     */
    private static void notifyPublishStart(TokenEventListener eventListener) {
        // Every notify helper is static and forwards only to a non-null listener, so callers may
        // pass null when they do not need events.
        if (eventListener != null) {
            eventListener.onStartPublishToken();
        }
    }

    /**
     * ログイン完了通知
     *
     * @param eventListener TokenEventListener
     */
    private static void notifyLoginComplete(TokenEventListener eventListener) {
        if (eventListener != null) {
            eventListener.onCompleteLogin();
        }
    }

    /**
     * ログイン失敗通知
     *
     * @param eventListener TokenEventListener
     * @param httpError     HTTPエラー
     */
    private static void notifyLoginFailed(TokenEventListener eventListener, HttpError httpError) {
        if (eventListener != null) {
            eventListener.onFailedLogin(httpError);
        }
    }

    /**
     * ログインキャンセル通知
     *
     * @param eventListener TokenEventListener
     */
    private static void notifyLoginCancel(TokenEventListener eventListener) {
        if (eventListener != null) {
            eventListener.onCancelLogin();
        }
    }

}
