package com.galratix.android.lib.auth.listener;

import com.galratix.android.lib.auth.util.HttpError;
import com.galratix.android.lib.coresdk.network.openapi.model.IssueSessionId;

/**
 * セッション発行のイベントリスナー.
 */
public interface SessionEventListener {

  /**
   * セッション発行開始.
   */
  void onStartSession();

  /**
   * セッション発行完了.
   *
   * @param issueSessionId 発行されたセッション
   */
  void onCompleteSession(IssueSessionId issueSessionId);

  /**
   * セッション発行失敗.
   *
   * @param error HTTPエラー
   */
  void onFailedSession(HttpError error);

  /**
   * セッション発行キャンセル.
   */
  void onCancelSessions();
}
