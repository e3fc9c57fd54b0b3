package com.galratix.asdk.core.api.values;

import oauth.signpost.http.HttpRequest;

/**
 * DMM APIへ送るHTTPリクエスト。signpost で署名できます。
 */
public interface IHttpRequest extends HttpRequest {

    /**
     * 本文と Content-Type を設定します。
     */
    void setBody(String body, String contentType);

    /**
     * @return 本文 (ない場合null)
     */
    String getBody();
}
