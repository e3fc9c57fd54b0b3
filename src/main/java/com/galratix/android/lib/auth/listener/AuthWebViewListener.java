package com.galratix.android.lib.auth.listener;

/**
 * 認証WebView(ログイン画面)のリスナー: トークンと読み込みのイベントを受ける.
 */
public interface AuthWebViewListener extends TokenEventListener, WebViewEventListener {
}
