/*
 * Loads the login or registration page into this WebView and remembers which one was opened and
 * whether the general portal was chosen. loadLogin and loadRegister each pick a URL from Urls,
 * then load records the view type and the flag before loading, so getViewType and isGeneral report
 * the most recent request. getViewType returns null until a load has started, and the user agent
 * is overridden once, in the constructor.
 */
package com.galratix.android.lib.auth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galratix.android.lib.auth.Auth;
import com.galratix.android.lib.auth.Define;
import com.galratix.android.lib.auth.Urls;
import com.galratix.android.lib.auth.util.NetworkUtils;

import java.util.Map;

/**
 * ログイン・登録画面を表示するWebView.
 * 一般(general)は.comポータル、それ以外は.jpポータルを開く.
 */
public class AuthWebView extends WebView {

  /**
   * 表示中の画面.
   */
  public enum ViewType {
    LOGIN,
    REGISTER
  }

  private ViewType viewType;

  /**
   * Starts true, so isGeneral() reports true before any page is loaded.
   */
  private boolean isGeneral = true;

  public AuthWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    NetworkUtils.overrideUserAgent(this, context);
  }

  public ViewType getViewType() {
    return viewType;
  }

  public boolean isGeneral() {
    return isGeneral;
  }

  /**
   * ログイン画面を読み込む.
   *
   * @param isGeneral 一般(.com)の場合true
   */
  public void loadLogin(boolean isGeneral) {
    load(ViewType.LOGIN, isGeneral, Urls.getDefaultLoginUrl(getContext(), isGeneral));
  }

  /**
   * 登録画面を読み込む.
   *
   * @param isGeneral 一般(.com)の場合true
   */
  public void loadRegister(boolean isGeneral) {
    load(ViewType.REGISTER, isGeneral, Urls.getDefaultRegisterUrl(getContext(), isGeneral));
  }

  private void load(ViewType viewType, boolean isGeneral, String url) {
    this.viewType = viewType;
    this.isGeneral = isGeneral;
    // セッションCookieとヘッダーでログイン状態を引き継ぐ
    Map<String, String> header = Auth.getWebViewHeader(getContext());
    // The extra header is put into the map returned by Auth.getWebViewHeader, so that map must
    // accept put.
    header.put(Define.EXT_HEADER_KEY, Define.EXT_HEADER_VALUE);
    loadUrl(url, header);
  }
}
