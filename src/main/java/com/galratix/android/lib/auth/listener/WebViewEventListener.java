package com.galratix.android.lib.auth.listener;

/**
 * 認証WebViewの読み込みイベントリスナー.
 */
public interface WebViewEventListener {

  /**
   * 読み込み開始.
   *
   * @param url URL
   */
  void onWebViewLoadStart(String url);

  /**
   * 読み込み完了.
   *
   * @param url URL
   */
  void onWebViewLoadSuccess(String url);

  /**
   * 読み込み失敗.
   *
   * @param errorType   エラー種別
   * @param description エラー内容
   * @param failingUrl  失敗したURL
   */
  void onWebViewLoadFail(int errorType, String description, String failingUrl);
}
