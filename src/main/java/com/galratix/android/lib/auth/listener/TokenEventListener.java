package com.galratix.android.lib.auth.listener;

import com.galratix.android.lib.auth.util.HttpError;

/**
 * トークン発行・リフレッシュのイベントリスナー.
 */
public interface TokenEventListener {

  /**
   * トークン発行開始.
   */
  void onStartPublishToken();

  /**
   * ログイン完了(トークン延長まで成功).
   */
  void onCompleteLogin();

  /**
   * ログイン失敗.
   *
   * @param error HTTPエラー
   */
  void onFailedLogin(HttpError error);

  /**
   * ログインキャンセル(リフレッシュ不要の場合を含む).
   */
  void onCancelLogin();
}
