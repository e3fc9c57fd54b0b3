/*
 * Wraps the Auth library in a few simple calls and listener interfaces for AuthAgent. It reports
 * login state, the user ID and token values, and decides when a token is close enough to expiry to
 * need a refresh. It turns the library's session and token callbacks into OnSessionListener and
 * OnTokenRefreshListener events. A failed session is sorted by error code into needing login,
 * needing a token refresh, or a failure whose localized message comes from getErrorMessage or
 * getApiErrorMessage. An instance keeps no state of its own; each call takes the Context it needs.
 */
package com.galratix.asdk.core.anystore.auth;

import android.content.Context;

import com.galratix.android.lib.auth.Auth;
import com.galratix.android.lib.auth.listener.SessionEventListener;
import com.galratix.android.lib.auth.listener.TokenEventListener;
import com.galratix.android.lib.auth.util.HttpError;
import com.galratix.android.lib.coresdk.network.openapi.constant.ErrorMessage;
import com.galratix.android.lib.coresdk.network.openapi.model.IssueSessionId;
import com.galratix.android.lib.coresdk.utility.DateUtil;
import com.galratix.asdk.R;

import java.util.Date;
import java.util.Locale;

public class AuthBridge {
    private static AuthBridge instance;
    private static final String REDIRECT_URL = "samplegamestore://auth";

    /**
     * Created on the first call and shared after that by every caller.
     */
    public static AuthBridge getInstance() {
        if (instance == null) {
            instance = new AuthBridge();
        }
        return instance;
    }

    public interface OnSessionListener {
        void onSuccess(String secureId, String uniqueId);
        void onNeedLogin();
        void onFailed(String message);
        void onNeedRefreshToken();
    }

    public interface OnTokenPublishListener {
        void onSuccess();
    }

    public interface OnTokenRefreshListener {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    public void initialize(Context context) {
        //
    }

    /**
     * Auth SDK logout
     */
    public void logout(Context context) {
        Auth.logout(context);
    }

    public String getUserId(Context context) {
        return Auth.getUserId(context);
    }

    public String getAccessToken(Context context) {
        return Auth.getAccessToken(context);
    }

    public Integer getAccessTokenExpire(Context context) {
        return Auth.getTokenExpire(context);
    }

    public boolean needRefreshAccessToken(Context context) {
        // A logged-out user never needs a refresh, so this returns false before reading the
        // expiry.
        if (!Auth.isLogin(context)) {
            return false;
        }

        // For example, a token that expires 30 minutes from now is earlier than the one-hour
        // limit, so the result is true; one that expires 2 hours from now gives false.
        Integer accessTokenExpire = getAccessTokenExpire(context);

        if (accessTokenExpire != null) {
            // Expiry is in seconds. It is multiplied as a long, so 1700000000 becomes
            // 1700000000000 ms without int overflow.
            long valTokenExpire = accessTokenExpire * 1000L;
            Date dateTokenExpire = new Date(valTokenExpire);
            // One hour ahead of now.
            Date limit = new Date(System.currentTimeMillis() + DateUtil.LONG_DATE_TIME_HOUR);
            // Expireが、1時間後より前(tokenExpireが、limit未満)
            return limit.compareTo(dateTokenExpire) > 0;
        }

        // With no stored expiry the token is taken as still valid, so callers go on without a
        // refresh.
        return false;
    }


    public void sessionPublish(final Context context, final OnSessionListener listener) {
        Auth.sessionPublish(context, new SessionEventListener() {
            @Override
            public void onCompleteSession(IssueSessionId data) {
                String secureId = data.body.secureId;
                String uniqueId = data.body.uniqueId;
                listener.onSuccess(secureId, uniqueId);
            }

            @Override
            public void onStartSession() {
            }

            @Override
            public void onFailedSession(HttpError error) {
                int errorCode = error.getErrorCode();
                // The API error detail is read only for an API error. Its code selects login,
                // token refresh or a mapped message; all other codes go through getErrorMessage.
                if (errorCode == HttpError.API_ERROR) {
                    ErrorMessage errorMessage = error.getApiError();
                    if (errorMessage == null) {
                        // When the detail is missing, ErrorMessage.E100000 takes its place, so the
                        // code comparisons below always have a value.
                        errorMessage = ErrorMessage.E100000;
                    }

                    String code = errorMessage.getCode();
                    if (code.equals(ErrorMessage.E210009.getCode()) || code.equals(ErrorMessage.E210012.getCode())) {
                        listener.onNeedLogin();
                    }else if (code.equals(ErrorMessage.E210013.getCode())){
                        //トークン切れの場合はトークンの更新を行う
                        listener.onNeedRefreshToken();
                    } else {
                        listener.onFailed(getApiErrorMessage(context, code));
                    }
                } else {
                    listener.onFailed(getErrorMessage(context, errorCode));
                }
            }

            @Override
            public void onCancelSessions() {
                // A cancelled session also logs out of the Auth library; the null message makes
                // AuthAgent skip its toast before it calls onFailure.
                logout(context);
                listener.onFailed(null);
            }
        });
    }

    /**
     * Builds "<localized text> (<code>)". Network and timeout errors map to the network message,
     * connection and JSON errors to the login message, and all others to the generic one.
     * Locale.ENGLISH keeps the %d digits ASCII regardless of device locale.
     */
    public static String getErrorMessage(Context context, int errCode) {
        int messageSrcId = R.string.login_sdk_other_error;
        switch (errCode) {
            case HttpError.NETWORK_ERROR_CODE:
            case HttpError.ERR_TIMEOUT_EXCEPTION:
                messageSrcId = R.string.login_sdk_network_error;
                break;
            case HttpError.CONNECTION_FAILED:
            case HttpError.ERR_JSON_EXCEPTION:
                messageSrcId = R.string.login_sdk_error;
                break;
            default:
        }

        return String.format(Locale.ENGLISH, "%s (%d)", context.getString(messageSrcId), errCode);
    }

    /**
     * Sorts API error codes by exact string match into authentication, account and system groups,
     * and gives any other code the generic text; errCode must be non-null because equals is called
     * on it.
     */
    public static String getApiErrorMessage(Context context, String errCode) {
        int messageSrcId = R.string.login_sdk_other_error;
        if (errCode.equals(ErrorMessage.E210001.getCode()) ||
                errCode.equals(ErrorMessage.E210002.getCode()) ||
                errCode.equals(ErrorMessage.E210007.getCode()) ||
                errCode.equals(ErrorMessage.E210008.getCode()) ||
                errCode.equals(ErrorMessage.E210010.getCode()) ||
                errCode.equals(ErrorMessage.E210011.getCode()) ||
                errCode.equals(ErrorMessage.E210012.getCode()) ||
                errCode.equals(ErrorMessage.E210017.getCode()) ||
                errCode.equals(ErrorMessage.E210018.getCode()) ) {
            //認証エラー
            messageSrcId = R.string.login_sdk_api_auth_error;
        } else if (errCode.equals(ErrorMessage.E210004.getCode()) ||
                    errCode.equals(ErrorMessage.E210005.getCode()) ||
                    errCode.equals(ErrorMessage.E210006.getCode())
                ) {
            //アカウントエラー
            messageSrcId = R.string.login_sdk_api_account_error;
        } else if (errCode.equals(ErrorMessage.E210019.getCode())) {
            //システムエラー
            messageSrcId = R.string.login_sdk_api_system_error;
        }
        // Uses the default locale, unlike getErrorMessage, but the code is inserted with %s as a
        // string, so the locale cannot change its characters.
        return String.format("%s (%s)", context.getString(messageSrcId), errCode);
    }

    /**
     * The listener hears only of a completed login, and only when it is non-null; start, failure
     * and cancel events are ignored, so it gets no failure call.
     */
    public void tokenPublish(final Context context, String uniqueId, final OnTokenPublishListener listener) {
        Auth.tokenPublish(context, new TokenEventListener() {
            @Override
            public void onCompleteLogin() {
                if (listener != null) {
                    listener.onSuccess();
                }

            }

            @Override
            public void onStartPublishToken() {

            }

            @Override
            public void onFailedLogin(HttpError error) {

            }

            @Override
            public void onCancelLogin() {

            }
        }, uniqueId);
    }

    /**
     * Starts a token refresh without reporting its result; refreshToken below is the version that
     * passes results on.
     */
    public void tokenRefresh(final Context context) {
        Auth.tokenRefresh(context, new TokenEventListener() {
            @Override
            public void onCompleteLogin() {

            }

            @Override
            public void onStartPublishToken() {

            }

            @Override
            public void onFailedLogin(HttpError error) {

            }

            @Override
            public void onCancelLogin() {

            }
        });
    }

    /**
     * Passes completion, failure and cancellation one to one to the listener; the listener is not
     * null-checked, so it must be given.
     */
    public void refreshToken(final Context context, final OnTokenRefreshListener listener) {
        Auth.tokenRefresh(context, new TokenEventListener() {
            @Override
            public void onCompleteLogin() {
                listener.onSuccess();
            }

            @Override
            public void onStartPublishToken() {
                // NOP
            }

            @Override
            public void onFailedLogin(HttpError error) {
                listener.onFailure();
            }

            @Override
            public void onCancelLogin() {
                listener.onCancel();
            }
        });
    }

    /**
     * Protected, so other code gets the shared instance through getInstance, while subclasses can
     * still call this constructor.
     */
    protected AuthBridge() {}
}
