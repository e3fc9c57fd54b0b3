package com.galratix.asdk.core.api.values;

import java.io.IOException;

/**
 * DMM APIから受け取ったHTTPレスポンス。
 */
public interface IHttpResponse {

    int getStatusCode();

    /**
     * @return 本文 (ない場合は空文字)
     */
    String getResponseBody() throws IOException;
}
