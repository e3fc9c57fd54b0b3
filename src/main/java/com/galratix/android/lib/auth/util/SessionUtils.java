/*
 * Issues a session through IssueSessionIdApi, using the user id and access token held by Auth. The
 * secure id and unique id it returns are stored in SessionPreference, where the getters read them
 * and clearSession removes them. publishDmmSessionId drives the request. Its callback maps each
 * network outcome to one SessionEventListener call through the private notify helpers, each of
 * which ignores a null listener. Every getter and clearSession builds a fresh SessionPreference
 * from the held Context, so each sees whatever the last save or clear left.
 */
package com.galratix.android.lib.auth.util;

import android.content.Context;

import com.galratix.android.lib.auth.Auth;
import com.galratix.android.lib.auth.listener.SessionEventListener;
import com.galratix.android.lib.auth.preference.SessionPreference;
import com.galratix.android.lib.coresdk.network.HttpClient;
import com.galratix.android.lib.coresdk.network.openapi.IssueSessionIdApi;
import com.galratix.android.lib.coresdk.network.openapi.OpenApiCallback;
import com.galratix.android.lib.coresdk.network.openapi.model.ErrorModel;
import com.galratix.android.lib.coresdk.network.openapi.model.IssueSessionId;
import com.galratix.android.lib.coresdk.utility.L;
import com.galratix.android.lib.coresdk.utility.StringUtil;

/**
 * セッション
 *
 */
@SuppressWarnings("unused")
public class SessionUtils {
    /**
     * Context.
     */
    private Context context;

    /**
     * SessionUtilsのコンストラクタ
     *
     * @param context Context
     */
    public SessionUtils(Context context) {
        // The Context is kept for the life of this object and reused for every preference and API
        // instance it creates.
        this.context = context;
    }

    /**
     * セッション発行
     *
     * @param httpClient    httpClient
     * @param eventListener セッションイベントリスナー
     */
    public void publishDmmSessionId(HttpClient httpClient, final SessionEventListener eventListener) {

        // Credentials are read when this method is called, so a session issued after a token
        // refresh is requested with the refreshed access token.
        IssueSessionIdApi issueSessionIdApi = new IssueSessionIdApi(context);
        issueSessionIdApi.setUserId(Auth.getUserId(context));
        issueSessionIdApi.setAccessToken(Auth.getAccessToken(context));

        issueSessionIdApi.connect(httpClient, new OpenApiCallback<IssueSessionId>() {

            @Override
            public void onSuccess(IssueSessionId issueSessionId) {
                // Success is routed through onIssued so that the ids are saved before the
                // listener's completion callback runs; a listener calling getSecureId from
                // onCompleteSession therefore reads the new value.
                onIssued(issueSessionId);
            }

            @Override
            public void onStart() {
                L.d("セッション発行スタート");
                notifySessionStart(eventListener);
            }

            public void onIssued(IssueSessionId issueSessionId) {
                L.d("セッション発行成功");
                SessionUtils.this.save(issueSessionId);
                notifySessionComplete(eventListener, issueSessionId);
            }

            @Override
            public void onFailure(ErrorModel errorModel) {
                L.e("セッション発行失敗");
                // Server error responses and thrown errors both become an HttpError, so the
                // listener gets onFailedSession for either kind, and nothing is saved on these
                // paths.
                HttpError httpError = new HttpError(errorModel);
                notifySessionFailed(eventListener, httpError);
            }

            @Override
            public void onError(Throwable throwable) {
                L.e("セッション発行失敗");
                HttpError httpError = new HttpError(throwable);
                notifySessionFailed(eventListener, httpError);
            }

            @Override
            public void onCancel() {
                L.d("セッション発行キャンセル");
                notifySessionCancel(eventListener);
            }

        });
    }

    /**
     * SecureIdの取得
     *
     * @return SecureId
     */
    public String getSecureId() {
        SessionPreference sessionPreference = new SessionPreference(context);
        sessionPreference.load();

        // A missing or empty stored value is returned as an empty string, so callers of this
        // getter and getUniqueId never receive null.
        if (!StringUtil.isEmpty(sessionPreference.secureId)) {
            return sessionPreference.secureId;
        } else {
            return "";
        }
    }

    /**
     * UniqueIdの取得
     *
     * @return UniqueId
     */
    public String getUniqueId() {
        SessionPreference sessionPreference = new SessionPreference(context);
        sessionPreference.load();

        if (!StringUtil.isEmpty(sessionPreference.uniqueId)) {
            return sessionPreference.uniqueId;
        } else {
            return "";
        }
    }

    /**
     * 取得したセッションID情報を保存
     *
     * @param issueSessionIdApi セッションモデル
     * @return セッション情報
     */
    public IssueSessionId save(IssueSessionId issueSessionIdApi) {
        // Only secureId and uniqueId are set before saving; the response body must be non-null, or
        // reading body throws NullPointerException. The same model is returned so the caller can
        // pass it on.
        SessionPreference sessionPreference = new SessionPreference(context);
        sessionPreference.secureId = issueSessionIdApi.body.secureId;
        sessionPreference.uniqueId = issueSessionIdApi.body.uniqueId;
        sessionPreference.save();
        return issueSessionIdApi;
    }

    /**
     * セッションを破棄
     */
    public void clearSession() {
        SessionPreference sessionPreference = new SessionPreference(context);
        sessionPreference.clear();
    }

    /**
     * セッション発行開始通知
     *
     * @param eventListener セッションイベントリスナー
     */
    private void notifySessionStart(SessionEventListener eventListener) {
        if (eventListener != null) {
            eventListener.onStartSession();
        }
    }

    /**
     * セッション発行完了通知
     *
     * @param eventListener セッションイベントリスナー
     * @param issueSessionId      セッション格納モデル
     */
    private void notifySessionComplete(SessionEventListener eventListener, IssueSessionId issueSessionId) {
        if (eventListener != null) {
            eventListener.onCompleteSession(issueSessionId);
        }
    }

    /**
     * セッション発行失敗通知
     *
     * @param eventListener セッションイベントリスナー
     * @param error       エラー格納モデル
     */
    private void notifySessionFailed(SessionEventListener eventListener, HttpError error) {
        // The error is logged even when no listener is registered, so failures still appear in the
        // log.
        L.e(error.getLogMessage());
        if (eventListener != null) {
            eventListener.onFailedSession(error);
        }
    }

    /**
     * セッション発行キャンセル通知
     *
     * @param eventListener セッションイベントリスナー
     */
    private void notifySessionCancel(SessionEventListener eventListener) {
        if (eventListener != null) {
            eventListener.onCancelSessions();
        }
    }

}
