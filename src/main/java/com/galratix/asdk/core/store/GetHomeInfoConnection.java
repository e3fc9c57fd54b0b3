/*
 * Fetches the store home info with a GET, so ApiConnection puts the caller's params, such as
 * is_adult, into the query string of the fixed URL.
 */
package com.galratix.asdk.core.store;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * ストアのホーム情報 (おすすめの無料ゲーム) の取得 (パラメーター is_adult: "1" / "0")。
 */
public class GetHomeInfoConnection<T extends ApiResult> extends ApiConnection<T> {

    static final String URL = "https://games.store.example/home/api/v1/info/";

    public GetHomeInfoConnection(Context context, Map<String, String> params, Class<T> entity,
                                 DmmListener<T> listener, Response.ErrorListener errorListener) {
        super(context, params, entity, listener, errorListener);
    }

    @Override
    protected int getMethod() {
        // Switching this to POST would move the params out of the query string.
        return Request.Method.GET;
    }

    @Override
    protected String getUrl() {
        return URL;
    }
}
