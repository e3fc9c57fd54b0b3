/*
 * Puts app details in front of a WebView's user agent: the shortened package name, the app
 * version, and a parenthesized group of OS release, default locale and device model. The existing
 * user-agent string follows them.
 */
package com.galratix.android.lib.auth.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.galratix.android.lib.coresdk.utility.L;

import java.util.Locale;

/**
 * ネットワークユーティリティ.
 */
public final class NetworkUtils {

  /**
   * プライベートコンストラクタ.
   * ユーティリティクラスなのでインスタンス化させない.
   */
  private NetworkUtils() {
    throw new UnsupportedOperationException();
  }

  /**
   * WebViewに独自のUser-Agentを付与して返却する.
   *
   * @param webView WebView
   * @param context Context
   * @return WebView
   */
  public static WebView overrideUserAgent(WebView webView, Context context) {

    // These placeholders remain for every field if the package lookup fails, since all five
    // assignments come after it in the try block.
    String packageName = "不明";
    String appVersion = "不明";
    String osVersionName = "不明";
    String language = "不明";
    String deviceName = "不明";

    PackageManager packageManager = context.getPackageManager();

    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      appVersion = packageInfo.versionName;
      packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      packageName = getShortPackageName(packageInfo);
      osVersionName = android.os.Build.VERSION.RELEASE;
      language = Locale.getDefault().toString();
      deviceName = Build.MODEL;

    }catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    String curUserAgent = webView.getSettings().getUserAgentString();
    // For example package viewer, version 2.0, release 10, locale ja_JP and model M1 give viewer
    // 2.0 (ANDROID; 10; ja_JP; M1) followed by the old agent.
    String userAgent = packageName + " " + appVersion + " " + String.format("(ANDROID; %s; %s; %s)", osVersionName, language, deviceName) + " " + curUserAgent;

    webView.getSettings().setUserAgentString(userAgent);
    L.d("override User-Agent:" + userAgent);

    return webView;
  }

  /**
   * パッケージ名から固定のプレフィックスと「app.」を取り除いたヘッダ部分を返却.
   *
   * @param pkg pkg
   * @return String ヘッダ文字列
   */
  private static String getShortPackageName(PackageInfo pkg) {

    String name = pkg.packageName;

    // Strips com.galratix. and then app., so com.galratix.app.viewer becomes viewer. A name with
    // neither prefix is returned whole.
    if(name.startsWith("com.galratix.")) {
      name = name.substring("com.galratix.".length());
    }
    if(name.startsWith("app.")) {
      name = name.substring("app.".length());
    }

    return name;
  }
}
