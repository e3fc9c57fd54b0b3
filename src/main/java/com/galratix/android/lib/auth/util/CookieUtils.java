/*
 * Manages the WebView cookie jar for the two portal sites. setSecureId writes the session cookie
 * for both sites. renewalCookie, which Auth.logout calls, reads the current cookies, empties the
 * jar and writes back everything except session-related entries. The writing methods bracket their
 * work by platform: below Lollipop they start a CookieSyncManager and call sync afterward,
 * otherwise they call CookieManager.flush to persist the change.
 */
package com.galratix.android.lib.auth.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galratix.android.lib.auth.Define;
import com.galratix.android.lib.coresdk.utility.StringUtil;

/**
 * Cookie処理を行うためのUtilsクラス.
 */
public class CookieUtils {

  /**
   * プライベートコンストラクタ.
   * ユーティリティクラスなのでインスタンス化させない.
   */
  private CookieUtils() {
    throw new UnsupportedOperationException();
  }

  /**
   * WebViewのCookieにセッションIDをセット.
   *
   * @param context  Context
   * @param secureId セッションID
   */
  public static void setSecureId(Context context, String secureId) {

    // Older platforms need a CookieSyncManager to be created and started before CookieManager
    // changes can be synchronized.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
      cookieSyncManager.startSync();
    }

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    // Both sites get the same session ID; for example abc becomes secid=abc with that site's
    // domain attribute and the secure flag.
    cookieManager.setCookie(Define.COOKIE_URL_COM, String.format(Define.COOKIE_COM, secureId));
    cookieManager.setCookie(Define.COOKIE_URL_JP, String.format(Define.COOKIE_JP, secureId));

    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().sync();

    } else {
      cookieManager.flush();
    }
  }

  /**
   * 期限切れのクッキーを削除する.
   *
   * @param context Context
   */
  public static void removeExpiredCookie(Context context) {
    // Lollipop以上は不要な処理なので何もしない
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
      cookieSyncManager.startSync();

      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        cookieManager.removeExpiredCookie();
      }
      CookieSyncManager.getInstance().sync();
    }
  }

  /**
   * すべてのCookieを削除する.
   *
   * @param context Context
   */
  public static void removeAllCookie(Context context) {
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
      cookieSyncManager.startSync();
      CookieManager cookieManager = CookieManager.getInstance();
      //noinspection deprecation
      cookieManager.removeAllCookie();
      CookieSyncManager.getInstance().sync();

    } else {
      CookieManager cookieManager = CookieManager.getInstance();
      // With a null callback the removal result is not reported; flush then persists the emptied
      // jar.
      cookieManager.removeAllCookies(null);
      cookieManager.flush();
    }
  }

  /**
   * comドメインのCookieを取得する.
   *
   * @return comドメインのCookie, 取得できなかった場合はnull
   */
  public static String getComCookie() {
    CookieManager cookieManager = CookieManager.getInstance();
    return cookieManager.getCookie(Define.COOKIE_URL_COM);
  }

  /**
   * co.jpドメインのCookieを取得する.
   *
   * @return co.jpドメインのCookie, 取得できなかった場合はnull
   */
  public static String getCoJpCookie() {
    CookieManager cookieManager = CookieManager.getInstance();
    return cookieManager.getCookie(Define.COOKIE_URL_JP);
  }

  /**
   * Cookieを更新する.
   *
   * @param context Context
   */
  public static void renewalCookie(Context context) {
    CookieUtils.removeExpiredCookie(context);

    // cookie取得
    String cookieCom = CookieUtils.getComCookie();
    // Both cookie strings must be captured before removeAllCookie empties the jar; in the reverse
    // order there would be nothing left to write back.
    String cookieJp = CookieUtils.getCoJpCookie();

    // 消して貼り付け
    CookieUtils.removeAllCookie(context);
    // Each site's cookies are written back under its leading-dot domain; a site with no cookies
    // (null or empty) is skipped.
    setCookiesForDomain(context, cookieCom, Define.COOKIE_DOMAIN_COM);
    setCookiesForDomain(context, cookieJp, Define.COOKIE_DOMAIN_JP);
  }

  /**
   * 引数で指定したドメインに、セッション関連を除いたCookieをセットする.
   *
   * @param context Context
   * @param cookie  Cookie
   * @param domain  ドメイン
   */
  private static void setCookiesForDomain(Context context, String cookie, String domain) {
    // Nothing is written when the string is empty.
    if (StringUtil.isEmpty(cookie)) {
      return;
    }
    // getCookie joins cookies as name=value pairs separated by semicolons, so each element is one
    // pair, possibly with a leading space; for example a=1; secid=x splits into a=1 and secid=x.
    String[] cookies = cookie.split(";");

    // Cookie書き込み
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
      cookieSyncManager.startSync();
    }

    CookieManager cookieManager = CookieManager.getInstance();
    // Matching is by substring anywhere in the pair, so a cookie is skipped when any listed name
    // appears in it, even inside a value. has_althash= also contains althash=, so the alt-hash
    // check already removes it.
    for (String cookieElement : cookies) {
      // 指定クッキーは除いて書き込み.
      if (cookieElement.contains(Define.COOKIE_SEC_ID)) continue;
      if (cookieElement.contains(Define.COOKIE_ALT_HASH)) continue;
      if (cookieElement.contains(Define.COOKIE_HAS_ALT_HASH)) continue;
      if (cookieElement.contains(Define.COOKIE_INT_SESSION_ID)) continue;
      if (cookieElement.contains(Define.COOKIE_LOGIN_SESSION_ID)) continue;
      if (cookieElement.contains(Define.COOKIE_LOGIN_SECURE_ID)) continue;
      // Only pairs that pass every check are written, each as its own cookie.
      cookieManager.setCookie(domain, cookieElement);
    }

    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().sync();

    } else {
      cookieManager.flush();
    }
  }
}
