/*
 * Resumes an SNS login in the library's WebView. continueSNSLogin checks that the incoming URI is
 * a continue link and takes the page URL from its path parameter. It accepts that URL only if it
 * is http or https under one of the two portal domains, and loads it only into a WebView tagged
 * for continuation. The returned constant tells the caller which check stopped it.
 */
package com.galratix.android.lib.auth.util;

import android.net.Uri;

import com.galratix.android.lib.auth.Define;
import com.galratix.android.lib.auth.view.AuthWebView;

import java.util.Locale;

/**
 * SNS関連を扱うUtilクラス.
 */

public class SNSUtils {

  /**
   * 正常動作.
   */
  public static final int ERROR_CONTINUE_LOGIN = 0;

  /**
   * 起動に利用したURIのパスパラメータが不正.
   */
  public static final int ERROR_INVALID_PARAMETER = 100;

  /**
   * AuthWebViewからタグを持たない別WebViewに遷移した場合.
   */
  public static final int ERROR_LOST_WEB_VIEW = 200;

  /**
   * その他キャッチできない異常ケース.
   */
  public static final int ERROR_OTHERS = 300;

  /**
   * SNSログイン(Google/FaceBookログイン)からの戻りURIハンドリング.
   * Authライブラリによる遷移では、connectcontinue用のURIを添付させているので、
   * そのパラメータを取得し、URLとして予めデータ取得な上はURLとして読み込ませ、値を復帰させる.
   * 呼び出し元は別アプリ経由となるケースが在るため、編集は必ず引数のWebViewに対して行う.
   *
   * @param webView AuthWebView
   * @param uri     URI
   * @return 動作結果
   */
  public static int continueSNSLogin(AuthWebView webView, Uri uri) {
    // Any null argument, or a host other than the continue host, returns ERROR_OTHERS.
    if (webView != null && uri != null && Define.INTENT_HOST_CONTINUE.equals(uri.getHost())) {
      String url = uri.getQueryParameter(Define.INTENT_PARAMETER_ID_PATH);
      if (url != null && !url.isEmpty() && isPortalUrl(url)) {
        if (Define.TAG_WEB_VIEW_CONTINUE.equals(webView.getTag())) {

          // SNS認証後の元ページURIに遷移
          webView.loadUrl(url);
          return ERROR_CONTINUE_LOGIN;

        } else {
          // Lost WebView
          return ERROR_LOST_WEB_VIEW;

        }
      } else {
        // Path parameter is wrong
        return ERROR_INVALID_PARAMETER;

      }
    }

    // uriがnullのケース等
    return ERROR_OTHERS;
  }

  /**
   * URLがポータルのドメイン配下のhttp(s) URLかどうかを判定する.
   *
   * @param url URL
   * @return ポータルのドメイン配下の場合のみtrue
   */
  private static boolean isPortalUrl(String url) {
    Uri target = Uri.parse(url);
    String scheme = target.getScheme();
    String host = target.getHost();
    // A URL with user info before the host is refused, as is one that lacks a scheme or a host.
    if (scheme == null || host == null || target.getUserInfo() != null) {
      return false;
    }
    if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
      return false;
    }
    host = host.toLowerCase(Locale.ROOT);
    return isInDomain(host, Define.COOKIE_DOMAIN_COM) || isInDomain(host, Define.COOKIE_DOMAIN_JP);
  }

  /**
   * ホストが指定ドメイン(先頭ドット付き)配下かどうかを判定する.
   *
   * @param host   ホスト
   * @param domain ドメイン
   * @return 配下の場合のみtrue
   */
  private static boolean isInDomain(String host, String domain) {
    return host.endsWith(domain) || host.equals(domain.substring(1));
  }
}
