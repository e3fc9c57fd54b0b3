/*
 * Manages login state as a process-wide singleton and leaves the Auth library calls to AuthBridge.
 * checkLogin looks for a stored access token and refreshes it when it is near expiry; if that
 * fails, it logs out and opens the login screen. publishDmmSessionId obtains the secure and unique
 * IDs, and when the server asks for a token refresh it refreshes and then tries again. Results
 * reach the caller through the CallBack it passes in. A hash of the user ID is kept in private
 * shared preferences.
 */
package com.galratix.asdk.core.anystore.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.anystore.auth.activity.AuthActivity;
import com.galratix.asdk.core.anystore.auth.activity.LoginActivity;
import com.galratix.asdk.core.anystore.util.DataUtil;
import com.galratix.asdk.core.anystore.util.VolleyCacheUtil;
import com.galratix.asdk.core.util.DmmCommonUtil;

/**
 *
 * ログイン・ログアウトを行うファサードです。
 *
 */
public final class AuthAgent {

    private static final String TAG = "AuthAgent";

    public static final int REQUEST_CODE_REGISTER_MEMBER = 358;
    public static final int RESULT_REQUIRED_REGISTER_MEMBER = 100002;

    /**
     * startLoginActivity passes this code to startActivityForResult, so the caller's
     * onActivityResult can recognise the login result.
     */
    public static final int REQUEST_CODE_LOGIN = 357;
    public static final int RESULT_REQUIRED_LOGIN = 100001;

    /**
     * Built on the first getInstance call using that call's Context; later calls get the same
     * instance even if they pass a different Context.
     */
    private static AuthAgent sInstance;

    private Context mContext;

    /**
     * Changed only through setSandboxLoggedIn and separate from isLoggedIn, which looks at the
     * stored access token.
     */
    boolean isSandboxLoggedIn = false;

    private String mSecureId;
    private String mUniqueId;

    public static abstract class CallBack {
        public abstract void onSuccess();
        /**
         * onFailure has an empty default, so a caller can override just onSuccess.
         */
        public void onFailure() {};
    }


    /**
     * @return シングルトンでインスタンスを取得する
     */
    public synchronized static AuthAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthAgent(context);
        }
        return sInstance;
    }

    public static void startLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);

        // SDK設定が成年向けでない場合は一般向けとしてログイン画面を開く
        boolean isGeneral = !DmmSdk.getSettings().isAdult();
        intent.putExtra(AuthActivity.Extra.IS_GENERAL, isGeneral);
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    private AuthAgent(Context context) {
        mContext = context;
        AuthBridge.getInstance().initialize(mContext);
    }

    public boolean isLoggedIn() {
        // Counts as logged in whenever a non-empty access token is stored; expiry is not checked
        // here, because checkLogin handles it.
        return !DmmCommonUtil.isEmpty(getAccessToken());
    }


    public boolean isSandboxLoggedIn() {
        return isSandboxLoggedIn;
    }

    public void setSandboxLoggedIn(boolean isSandboxLoggedIn) {
        this.isSandboxLoggedIn = isSandboxLoggedIn;
    }

    /**
     * Clears the Auth library session first, then the stored user hash, then all cached responses.
     */
    public void logout() {
        AuthBridge.getInstance().logout(mContext);
        clearUserHash();
        VolleyCacheUtil.removeAllCache();
    }

    public void checkLogin(final CallBack callBack, final Activity activity) {
        // A null callback is replaced with a no-op, so every branch below can call cb without
        // checking it.
        final CallBack cb = callBack != null ? callBack : new CallBack() {
            public void onSuccess() { }
        };

        Log.d(TAG, "in: checkLogin");

        if (isLoggedIn()) {
            Log.d(TAG, "in: checkLogin: isLoggedIn");
            // ログイン済みだがoauth tokenの有効期限が近いので更新する
            if (AuthBridge.getInstance().needRefreshAccessToken(mContext)) {
                // cb is called only from inside this listener, once the refresh finishes; a cancel
                // or failure goes the same way as having no token, through reLogin.
                AuthBridge.getInstance().refreshToken(mContext, new AuthBridge.OnTokenRefreshListener() {
                    public void onSuccess() {
                        cb.onSuccess();
                    }

                    public void onCancel() {
                        // 異常系
                        reLogin(activity, cb);
                    }

                    public void onFailure() {
                        // 異常系
                        reLogin(activity, cb);
                    }
                });
            } else {
                // ログイン済みでoauth tokenが有効期限内
                cb.onSuccess();
            }
        } else {
            // ログインしていない人は再ログインさせる
            Log.d(TAG, "in: checkLogin: call reLogin becouce: not is logged in");
            reLogin(activity, cb);
        }
    }

    /**
     * Logs out before the login screen opens, so stale credentials are gone first. With a null
     * Activity no screen opens, but cb.onFailure is still called, so the caller always hears of
     * the failure.
     */
    private void reLogin(final Activity activity, final CallBack cb) {
        Log.d(TAG, "in: reLogin");
        logout();
        if (activity != null) {
            Log.d(TAG, "in: start arg1 activity");
            startLoginActivity(activity);
        }
        Log.d(TAG, "in: call cb.onFailure()");
        cb.onFailure();
        Log.d(TAG, "in: after call cb.onFailure()");
        return;
    }

    public void checkLogin(final CallBack callBack) {
        checkLogin(callBack, null);
    }

    public void publishDmmSessionId(final CallBack callBack, final Activity activity) {
        AuthBridge.getInstance().sessionPublish(mContext, new AuthBridge.OnSessionListener() {

            @Override
            public void onSuccess(String secureId, String uniqueId) {
                // The IDs are stored before callBack.onSuccess runs, so the callback can read them
                // through getSecureId and getUniqueId.
                mSecureId = secureId;
                mUniqueId = uniqueId;
                // No default callback is put in place here, unlike in checkLogin, so callBack must
                // be non-null.
                callBack.onSuccess();
            }

            @Override
            public void onFailed(String message) {
                if (!DmmCommonUtil.isEmpty(message)) {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
                // On failure, IDs from an earlier session are cleared, so both getters return
                // empty strings.
                mSecureId = null;
                mUniqueId = null;
                callBack.onFailure();
            }

            @Override
            public void onNeedLogin() {
                // Opens the login screen only when no access token is stored and an Activity was
                // given; callBack is not called on this path.
                if (!isLoggedIn()) {
                    if (activity != null) {
                        AuthAgent.startLoginActivity(activity);
                    }
                }
            }

            @Override
            public void onNeedRefreshToken() {
                // OAuth token更新が必要
                AuthBridge.getInstance().refreshToken(mContext, new AuthBridge.OnTokenRefreshListener() {

                    // After a successful refresh the whole session request runs again with the
                    // same callback and activity, and this repeats each time the server asks for a
                    // refresh.
                    @Override
                    public void onSuccess() {
                        // 再度セッション発行
                        publishDmmSessionId(callBack, activity);
                    }

                    @Override
                    public void onCancel() {
                        // セッション発行失敗
                        callBack.onFailure();
                    }

                    @Override
                    public void onFailure() {
                        // セッション発行失敗
                        callBack.onFailure();
                    }
                });
            }
        });
    }

    public void publishDmmSessionId(final CallBack callBack) {
        publishDmmSessionId(callBack, null);
    }

    public String getAccessToken() {
        return AuthBridge.getInstance().getAccessToken(mContext);
    }

    public String getUniqueId() {
        // Returns an empty string instead of null before any session is published and after a
        // failed one.
        return DmmCommonUtil.isEmpty(mUniqueId) ? "" : mUniqueId;
    }

    public String getSecureId() {
        return DmmCommonUtil.isEmpty(mSecureId) ? "" : mSecureId;
    }

    /**
     * Stores an empty hash when the Auth library has no user ID, and otherwise the hash
     * DataUtil.createUserHash makes from that ID.
     */
    public void refreshUserHash(){
        String userid = getUserId();
        if (DmmCommonUtil.isEmpty(userid)) {
            saveUserHash("");
        } else {
            saveUserHash(DataUtil.createUserHash(userid));
        }
    }

    public void clearUserHash(){
        saveUserHash("");
    }

    private void saveUserHash(String userHash) {
        // commit writes synchronously, so getUserHash called immediately afterwards sees the new
        // value.
        mContext.getApplicationContext().getSharedPreferences("dmmsdk_DmmAuthLibrary", Context.MODE_PRIVATE).edit().putString("extraUsersHash", userHash).commit();
    }

    public String getUserId() {
        return AuthBridge.getInstance().getUserId(mContext);
    }

    public String getUserHash(){
        // Reads the same preference file and key that saveUserHash writes, and gives an empty
        // string if nothing was stored.
        return  mContext.getApplicationContext().getSharedPreferences("dmmsdk_DmmAuthLibrary", Context.MODE_PRIVATE).getString("extraUsersHash", "");
    }
}
