/*
 * Sends the sandbox login form as a POST through ApiConnection, which parses the reply into the
 * entity class the caller passes.
 */
package com.galratix.asdk.core.sandbox.login;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galratix.asdk.core.store.ApiConnection;
import com.galratix.asdk.core.store.ApiResult;
import com.galratix.asdk.core.store.DmmListener;

import java.util.Map;

/**
 * サンドボックスのログイン (フォームをPOST)。
 */
public class LoginConnection<T extends ApiResult> extends ApiConnection<T> {

    static final String URL = "http://sandbox.portal-one.example/sp/login/";

    public LoginConnection(Context context, Map<String, String> params, Class<T> entity,
                           DmmListener<T> listener, Response.ErrorListener errorListener) {
        super(context, params, entity, listener, errorListener);
    }

    @Override
    protected int getMethod() {
        // With POST, ApiConnection leaves the URL without a query string and hands the params on
        // as the form.
        return Request.Method.POST;
    }

    @Override
    protected String getUrl() {
        return URL;
    }
}
