package com.galratix.android.lib.auth;

import android.content.Context;

import com.galratix.android.lib.auth.listener.SessionEventListener;
import com.galratix.android.lib.auth.listener.TokenEventListener;
import com.galratix.android.lib.auth.preference.TokenPreference;
import com.galratix.android.lib.auth.util.AuthCodeUtils;
import com.galratix.android.lib.auth.util.CookieUtils;
import com.galratix.android.lib.auth.util.SessionUtils;
import com.galratix.android.lib.auth.util.TokenUtils;
import com.galratix.android.lib.coresdk.network.HttpClient;
import com.galratix.android.lib.coresdk.utility.L;
import com.galratix.android.lib.coresdk.utility.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Auth API.
 */
public class Auth {

  /**
   * アクセストークンを取得する.
   *
   * @param context Context
   * @return アクセストークン
   */
  public static String getAccessToken(Context context) {
    // A new TokenUtils is built on every call, so each getter reads the stored value at that
    // moment and Auth keeps no copy.
    TokenUtils tokenUtils = new TokenUtils(context);
    return tokenUtils.getAccessToken();
  }

  /**
   * アクセストークンのタイプを取得する.
   *
   * @param context Context
   * @return アクセストークンのタイプ
   */
  public static String getTokenType(Context context) {
    TokenUtils tokenUtils = new TokenUtils(context);
    return tokenUtils.getTokenType();
  }

  /**
   * アクセストークンの有効期限を取得する.
   *
   * @param context Context
   * @return アクセストークンの有効期限（セッションタイムアウト）
   */
  public static Integer getTokenExpire(Context context) {
    TokenUtils tokenUtils = new TokenUtils(context);
    return tokenUtils.getTokenExpire();

  }

  /**
   * アクセストークンのスコープを取得する..
   *
   * @param context Context
   * @return アクセストークンのスコープ
   */
  public static String getTokenScope(Context context) {
    TokenUtils tokenUtils = new TokenUtils(context);
    return tokenUtils.getTokenScope();
  }

  /**
   * アクセストークンのリフレッシュトークンを取得する.
   *
   * @param context Context
   * @return リフレッシュトークン
   */
  public static String getRefreshToken(Context context) {
    TokenUtils tokenUtils = new TokenUtils(context);
    return tokenUtils.getRefreshToken();
  }

  /**
   * アクセストークンのIDトークンを取得する.
   *
   * @param context Context
   * @return IDトークン
   */
  public static String getRowIdToken(Context context) {
    TokenUtils tokenUtils = new TokenUtils(context);
    return tokenUtils.getRowIdToken();
  }

  /**
   * ユーザIDを取得する.
   *
   * @param context Context
   * @return ユーザID
   */
  public static String getUserId(Context context) {
    TokenUtils tokenUtils = new TokenUtils(context);
    return tokenUtils.getUserId();
  }

  /**
   * アクセストークンを発行する.
   *
   * @param context       Context
   * @param eventListener TokenEventListener
   * @param authCode      認可コード
   * @param useMainThread メインスレッドを使用するか
   */
  public static void tokenPublish(Context context, TokenEventListener eventListener,
                                  String authCode,
                                  boolean useMainThread) {

    HttpClient httpClient = new HttpClient(context);
    // The thread flag is applied before the client is handed to TokenUtils, so it governs the
    // request that publishToken starts.
    httpClient.mainThread(useMainThread);

    TokenUtils tokenUtils = new TokenUtils(context);
    tokenUtils.publishToken(httpClient, authCode, eventListener);

  }

  /**
   * アクセストークンをメインスレッドで発行する.
   *
   * @param context       Context
   * @param eventListener TokenEventListener
   * @param authCode      認可コード
   */
  public static void tokenPublish(Context context, TokenEventListener eventListener,
                                  String authCode) {
    // Convenience overload that always passes true for useMainThread.
    tokenPublish(context, eventListener, authCode, true);
  }

  /**
   * アクセストークンを更新する.
   *
   * @param context       Context
   * @param eventListener TokenEventListener
   * @param useMainThread メインスレッドを使用するか
   */
  public static void tokenRefresh(Context context, TokenEventListener eventListener, boolean useMainThread) {
    HttpClient httpClient = new HttpClient(context);
    // Same ordering as tokenPublish: the thread flag must be on the client before
    // refreshAccessToken receives it.
    httpClient.mainThread(useMainThread);

    TokenUtils tokenUtils = new TokenUtils(context);
    tokenUtils.refreshAccessToken(httpClient, eventListener);
  }

  /**
   * アクセストークンをメインスレッドで更新する.
   *
   * @param context       Context
   * @param eventListener TokenEventListener
   */
  public static void tokenRefresh(Context context, TokenEventListener eventListener) {
    // Always passes true for useMainThread.
    tokenRefresh(context, eventListener, true);
  }

  /**
   * セッションIDを発行する.
   *
   * @param context       Context
   * @param eventListener SessionEventListener
   * @param useMainThread メインスレッドを使用するか
   */
  public static void sessionPublish(Context context, SessionEventListener eventListener, boolean useMainThread) {
    HttpClient httpClient = new HttpClient(context);
    httpClient.mainThread(useMainThread);

    SessionUtils sessionUtils = new SessionUtils(context);
    sessionUtils.publishDmmSessionId(httpClient, eventListener);
  }

  /**
   * セッションIDをメインスレッドで発行する.
   *
   * @param context       Context
   * @param eventListener SessionEventListener
   */
  public static void sessionPublish(Context context, SessionEventListener eventListener) {
    // Always passes true for useMainThread.
    sessionPublish(context, eventListener, true);
  }

  /**
   * セッションCookieをセットしてWebViewでのログイン状態を同期する.
   *
   * @param context Context
   */
  public static void setCookie(Context context) {
    // Copies the stored secure ID into the WebView cookie store for both the com and jp sites, so
    // pages opened in a WebView share the app's login.
    SessionUtils sessionUtils = new SessionUtils(context);
    String secureId = sessionUtils.getSecureId();
    CookieUtils.setSecureId(context, secureId);
  }

  /**
   * WebViewに上書きするヘッダー情報を取得する.
   *
   * @param context Context
   * @return WebViewに上書きするヘッダー情報
   */
  public static Map<String, String> getWebViewHeader(Context context) {

    // Cookieをセット
    setCookie(context);

    // The cookie is written just above, before the header map is built, so a WebView loaded with
    // this header also carries the session cookie. The map holds one entry, keyed by
    // Define.HEADER_UNIQUE_ID.
    SessionUtils sessionUtils = new SessionUtils(context);
    Map<String, String> header = new HashMap<>();
    header.put(Define.HEADER_UNIQUE_ID, sessionUtils.getUniqueId());

    return header;
  }

  /**
   * アクセストークンついてのログを出力する.
   *
   * @param context Context
   */
  public static void exportTokenLog(Context context) {
    final TokenPreference preference = new TokenPreference(context);
    // load() must run before exportTokenLog, or the fields are still at their defaults.
    preference.load();

    preference.exportTokenLog();
  }

  /**
   * ログインしているかどうかを取得する.
   *
   * @param context Context
   * @return ログイン済の場合のみtrue
   */
  public static boolean isLogin(Context context) {
    // Login is judged only by a non-empty stored access token; its expiry is not checked here.
    return !StringUtil.isEmpty(Auth.getAccessToken(context));
  }

  /**
   * ログアウトする.
   *
   * @param context Context
   */
  public static void logout(Context context) {
    // 認可コード.
    AuthCodeUtils authCodeUtils = new AuthCodeUtils(context);
    // Clearing the saved authorization code lets Urls.getAuthCode treat the next redirect code as
    // new, even if it repeats the previous one.
    authCodeUtils.clearAuthCode();

    // アクセストークン系.
    TokenUtils tokenUtils = new TokenUtils(context);
    // Cookie renewal below keeps ordinary cookies but drops secid and the other session cookies,
    // which ends the WebView login.
    tokenUtils.clearToken();

    // Cookie系.
    CookieUtils.renewalCookie(context);

    L.d("- ログアウト完了");
  }
}
