/*
 * Holds the constants the auth code shares: the header name Auth sends to WebViews, the cookie
 * URLs, domains and formats that CookieUtils writes and filters, the names SNSUtils reads from a
 * continue intent, and a pattern for the login page URL. The two sites appear as parallel com and
 * jp pairs, and SNSUtils reuses the leading-dot domain values to decide which hosts may be loaded.
 */
package com.galratix.android.lib.auth;

/**
 * Authにおける定義クラス.
 */
public class Define {

  /**
   * SEC_1H multiplies this out to 60 * 60 * 1000 = 3,600,000.
   */
  public static final int K = 1000;

  /**
   * ネットワーク時間.
   */
  public static final int SEC_1H = 60 * 60 * K;

  /**
   * AuthSDK独自ヘッダ.
   */
  public static final String HEADER_UNIQUE_ID = "SMARTPHONE_REQ_INTS";

  /**
   * 独自ヘッダのキー.
   */
  public static final String EXT_HEADER_KEY = "SMARTPHONE_APP";

  /**
   * 独自ヘッダの値.
   */
  public static final String EXT_HEADER_VALUE = "PORTAL-APP";

  /**
   * 認可コードURLパラメータのキー.
   */
  public static final String AUTH_CODE_URL = "code";

  /**
   * クライアントIDキー.
   */
  public static String CLIENT_ID = "client_id";

  public static final String COOKIE_URL_COM = "https://www.portal-com.example";
  public static final String COOKIE_URL_JP = "https://www.portal-jp.example";
  public static final String COOKIE_DOMAIN_COM = ".portal-com.example";
  public static final String COOKIE_DOMAIN_JP = ".portal-jp.example";

  public static final String COOKIE_COM = "secid=%s; domain=.portal-com.example; secure";
  public static final String COOKIE_JP = "secid=%s; domain=.portal-jp.example; secure";

  /**
   * These name prefixes are matched by substring, and CookieUtils drops any cookie that holds one
   * when it rewrites cookies on logout.
   */
  public static final String COOKIE_SEC_ID = "secid=";
  public static final String COOKIE_ALT_HASH = "althash=";
  public static final String COOKIE_HAS_ALT_HASH = "has_althash=";
  public static final String COOKIE_INT_SESSION_ID = "INT_SESID=";
  public static final String COOKIE_LOGIN_SESSION_ID = "login_session_id=";
  public static final String COOKIE_LOGIN_SECURE_ID = "login_secure_id=";

  public static final String TAG_WEB_VIEW_CONTINUE = "tag_web_view_continue";

  // SNS関連定数
  public static final String INTENT_HOST_CONTINUE = "authsdk-continue";
  public static final String INTENT_PARAMETER_ID_PATH = "path";
  public static final String INTENT_VIEW_TYPE = "view_type";
  public static final String INTENT_LOGIN_IS_GENERAL = "is_general";

  /**
   * ログイン画面の遷移URL.
   */
  public static final String MATCH_URL_LOGIN = "^(https?):\\/\\/www.portal-(com|jp).example/my/-/login/(=\\/.*|\\?.*|$)$";
}
