/*
 * Public entry point of the auth library. The static init stores configuration in ConfigService.
 * Each instance gets its token, session and cookie services from ServiceLocator for the given
 * Context. Token properties re-read the stored token on every access. Issuing a session needs both
 * a user ID from the ID token and a non-blank access token. Each launch method registers one
 * AuthenticationListener with AuthActivityObserver and starts AuthActivity with an
 * AuthenticationRequest extra.
 */
package com.galratix.android.lib.auth

import android.content.Context
import android.content.Intent
import android.util.Log
import com.galratix.android.lib.auth.listener.SessionEventCancelReason
import com.galratix.android.lib.auth.listener.SessionEventListener
import com.galratix.android.lib.auth.listener.TokenEventListener
import com.galratix.android.lib.auth.model.AccessToken
import com.galratix.android.lib.auth.model.IDToken
import com.galratix.android.lib.auth.model.SessionID
import com.galratix.android.lib.auth.service.ConfigService

class DMMAuthSDK(private val context: Context) {

    companion object {
        private val TAG = DMMAuthSDK::class.java.simpleName

        @JvmStatic
        fun init(config: Config) {
            ConfigService.initConfig(config)
        }

        internal const val KEY_DMM_AUTH_CODE = "dmm_auth_code"
        const val KEY_COMPLETE_CONTINUES_LOGIN = "complete_continues_login"
    }

    private val tokenService = ServiceLocator.provideTokenService(context)

    private val sessionService = ServiceLocator.provideSessionService(context)

    private val cookieService = ServiceLocator.provideCookieService(context)

    /**
     * Every read calls tokenService.load(). Reading several properties therefore loads the token
     * several times, and their values can differ if storage changes in between.
     */
    private val tokenModel: AccessToken? get() = tokenService.load()

    /**
     * AccessToken
     */
    val accessToken: String? get() = tokenModel?.token

    /**
     * トークンの有効期限
     */
    val tokenExpire: Int? get() = tokenModel?.expire

    /**
     * Token Type
     */
    val tokenType: String? get() = tokenModel?.type

    /**
     * Token Scope
     */
    val tokenScope: String? get() = tokenModel?.scope

    /**
     * Refresh Token
     */
    val refreshToken: String? get() = tokenModel?.refreshToken

    /**
     * ID Token
     */
    val idToken: IDToken? get() = tokenModel?.idToken

    /**
     * ユーザーID
     */
    val userId: String? get() = tokenModel?.idToken?.userId

    /**
     * アクセストークンが空でなければ true
     */
    fun isAuthorized(): Boolean = accessToken?.isNotBlank() == true

    /**
     * アクセストークンを取得
     */
    @JvmOverloads
    fun issueAccessToken(authCode: String, listener: TokenEventListener? = null) {
        tokenService.issueAccessToken(authCode, listener)
    }

    /**
     * アクセストークンの有効性を検証し、必要に応じてリフレッシュ
     */
    @JvmOverloads
    fun refreshAccessTokenIfNeeded(listener: TokenEventListener? = null) {
        tokenService.refreshAccessToken(listener)
    }

    /**
     * セッション発行
     */
    @JvmOverloads
    fun issueSessionID(listener: SessionEventListener? = null) {
        // Local copies are taken because userId and accessToken are reloading getters. This way
        // the checks and the service call use the same values, and isNullOrBlank lets them
        // smart-cast to non-null String.
        val userId = userId
        if (userId.isNullOrBlank()) {
            Log.d(TAG, "セッション発行キャンセル")
            // The user ID is checked before the access token, so when both are missing the
            // listener only receives NO_USER_ID.
            listener?.onCancelSessions(SessionEventCancelReason.NO_USER_ID)
            return
        }
        val accessToken = accessToken
        if (accessToken.isNullOrBlank()) {
            Log.d(TAG, "セッション発行キャンセル")
            listener?.onCancelSessions(SessionEventCancelReason.NO_ACCESS_TOKEN)
            return
        }

        sessionService.issueSessionID(userId, accessToken, listener)
    }

    /**
     * ログイン画面起動
     */
    fun launchLoginScreen(isGeneral: Boolean, listener: AuthenticationListener) {
        // Only one auth flow runs at a time. A call made while an observer is registered returns
        // silently, and its listener is never called.
        if (AuthActivityObserver.hasObserver()) {
            return
        }
        AuthActivityObserver.observe(listener)
        context.startActivity(Intent(context, AuthActivity::class.java).apply {
            putExtra(
                    "authentication_request",
                    AuthenticationRequest(isGeneral, AuthenticationType.LOGIN)
            )
            // NEW_TASK lets startActivity work even when context is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    /**
     * ログイン画面起動 (Web View強制起動)
     */
    fun launchLoginScreenForIntent(isGeneral: Boolean, listener: AuthenticationListener) {
        if (AuthActivityObserver.hasObserver()) {
            return
        }
        AuthActivityObserver.observe(listener)
        context.startActivity(Intent(context, AuthActivity::class.java).apply {
            putExtra(
                    "authentication_request",
                    AuthenticationRequest(isGeneral, AuthenticationType.LOGIN)
            )
            // Same request as launchLoginScreen, with the extra force_launch_web_view set to true.
            putExtra("force_launch_web_view", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    /**
     * 新規登録画面起動
     */
    fun launchRegisterScreen(isGeneral: Boolean, listener: AuthenticationListener) {
        if (AuthActivityObserver.hasObserver()) {
            return
        }
        AuthActivityObserver.observe(listener)
        context.startActivity(Intent(context, AuthActivity::class.java).apply {
            putExtra(
                    "authentication_request",
                    AuthenticationRequest(isGeneral, AuthenticationType.REGISTER)
            )
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    /**
     * ログアウト
     */
    fun logout() {
        // Logout only revokes through tokenService; no session or cookie service is called here.
        tokenService.revokeAccessToken()
    }

    /**
     * DMMSession セット
     */
    internal fun setDMMSession(sessionID: SessionID) = cookieService.setDMMSession(sessionID)
}
