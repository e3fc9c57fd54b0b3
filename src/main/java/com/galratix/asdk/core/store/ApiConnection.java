/*
 * Subclasses choose only the method and the URL. connection() builds the request, wraps the
 * caller's listener and adds it to the shared Volley queue without blocking. A reply then takes
 * one of three routes: an entity with an error goes to onErrorResponse as a DmmApiError, a clean
 * entity goes to onResponse, and network failures go to the Volley error listener.
 */
package com.galratix.asdk.core.store;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galratix.asdk.core.anystore.connection.DmmGamesApiRequest;

import java.util.Map;

/**
 * A store / platform API call without an access token: the parameters (query of a GET, form of a
 * POST), the entity parsed with Gson, and an error answered in the entity's envelope delivered as
 * a DmmApiError.
 */
public abstract class ApiConnection<T extends ApiResult> {

    private final Context context;
    private final Map<String, String> params;
    private final Class<T> entity;
    private final DmmListener<T> listener;
    private final Response.ErrorListener errorListener;

    protected ApiConnection(Context context, Map<String, String> params, Class<T> entity,
                            DmmListener<T> listener, Response.ErrorListener errorListener) {
        this.context = context;
        this.params = params;
        this.entity = entity;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /** Request.Method.GET or POST */
    protected abstract int getMethod();

    protected abstract String getUrl();

    public boolean connection() {
        String url = getUrl();
        // For GET, each param is appended URL-encoded to the query, so {is_adult=1} turns the base
        // URL into base?is_adult=1; for POST the URL stays bare.
        if (getMethod() == Request.Method.GET) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.build().toString();
        }
        // The wrapper inspects getError, so callers of onResponse never receive an entity that
        // carries an API error.
        DmmListener<T> checked = new DmmListener<T>() {
            @Override
            public void onResponse(T response) {
                if (response.getError() != null) {
                    listener.onErrorResponse(response.getError().toDmmApiError());
                } else {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onErrorResponse(DmmApiError error) {
                listener.onErrorResponse(error);
            }
        };
        // On first use, newRequestQueue creates the process-wide queue from this context; later
        // calls reuse it.
        DmmRequestHolder.newRequestQueue(context).add(new DmmGamesApiRequest<T>(getMethod(), url, url, params,
                null, null, entity, checked, errorListener));
        // Always returns true, because queuing the request reports no failure here.
        return true;
    }
}
