/*
 * Fixes DmmGamesApiConnection to the refresh-access-token endpoint, with POST and a fixed message
 * value. It requires no parameters, so dataCheck passes for any map, including the empty one
 * GamesAuthAgent sends. GamesAuthAgent starts it through connectSecure with the new and old
 * tokens.
 */
package com.galratix.asdk.core.anystore.connection;

import android.content.Context;

import com.galratix.asdk.core.store.DmmListener;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

public class DmmGamesApiRefreshAccessTokenConnection<T> extends DmmGamesApiConnection<T> {

    private static final String API_URL = "https://personal.games-api.example/user/v1/refresh-access-token";
    public static final String API_VAL_MESSAGE = "games-personal.refresh-access-token";
    /**
     * Not GET, so params are sent in the request rather than appended to the URL.
     */
    private static final Integer REQUEST_METHOD = Request.Method.POST;
    /**
     * With an empty list, dataCheck's count check becomes 0 < 0, which never fails.
     */
    private static final String[] REQUIRED_PARAM_NAMES = {};

    public DmmGamesApiRefreshAccessTokenConnection(
            Context context, Map<String, String> params, Class<T> entity, DmmListener<T> listener) {

        super(API_URL, REQUEST_METHOD, context, API_VAL_MESSAGE, params, entity, listener);
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }

    public DmmGamesApiRefreshAccessTokenConnection(Context context, Map<String, String> params,
                                                   Class<T> entity, DmmListener<T> listener, Response.ErrorListener errorListener) {
        super(API_URL, REQUEST_METHOD, context, API_VAL_MESSAGE, params, entity, listener);
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
        // Set after super, replacing the toast-only default that the superclass constructor keeps.
        setErrorListener(errorListener);
    }

}
