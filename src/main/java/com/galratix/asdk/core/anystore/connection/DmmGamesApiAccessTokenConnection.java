/*
 * Sends one unauthenticated POST to the access-token endpoint configured in DmmSdk settings and
 * hands the parsed response of type T to a DmmListener. Unlike DmmGamesApiConnection, it sends no
 * parameters, application key or token headers, and it has no validation step. Errors go to a
 * Volley error listener. By default that listener shows a toast: a system-error message for JSON
 * or encoding failures and a network-error message for everything else.
 */
package com.galratix.asdk.core.anystore.connection;

import android.content.Context;
import android.widget.Toast;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.store.DmmRequestHolder;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class DmmGamesApiAccessTokenConnection<T> {


    /**
     * Message value passed with the request.
     */
    public static final String API_VAL_MESSAGE = "games-personal.check-guest-history";
    private static final Integer REQUEST_METHOD = Request.Method.POST;

    /**
     * Queue obtained from DmmRequestHolder in each constructor.
     */
    private RequestQueue mQueue;

    private Context context;
    private Class<T> entity;
    /*
     * Listener
     */
    protected DmmListener<T> listener;


    /**
     * Replaced by the four-argument constructor; this default only shows a toast and calls no
     * DmmListener method.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            error.printStackTrace();

            String toastMsg = "";
            // A JsonSyntaxException or UnsupportedEncodingException as the cause means the
            // response body could not be read, so the system-error text is chosen.
            if (error.getCause() instanceof JsonSyntaxException ||
                    error.getCause() instanceof UnsupportedEncodingException) {
                toastMsg = context.getString(R.string.error_system_message);
            } else {
                toastMsg = context.getString(R.string.error_network_message);
            }

            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * コンストラクタ.
     *
     * @param c Activityインスタンス
     * @param l　コールバック　リスナ
     */
    public DmmGamesApiAccessTokenConnection(
            Context c
            , Class<T> entity
            , DmmListener<T> l) {
        this.context = c;
        this.entity = entity;

        this.listener = l;
        mQueue = DmmRequestHolder.newRequestQueue(context);
    }

    /**
     * コンストラクタ.
     *
     * @param c Activityインスタンス
     * @param errorListener　エラーリスナ
     * @param l　コールバック　リスナ
     */
    public DmmGamesApiAccessTokenConnection(
            Context c
            , Class<T> entity
            , DmmListener<T> l
            , Response.ErrorListener errorListener) {
        this.context = c;
        this.entity = entity;

        this.listener = l;
        // Overrides the toast-only default.
        this.errorListener = errorListener;
        mQueue = DmmRequestHolder.newRequestQueue(context);
    }

    /**
     * 接続処理.
     *
     */
    public boolean connect() {
        // The endpoint is read on each connect, so a settings change affects the next call.
        String url = DmmSdk.getSettings().getDmmGamesApiAccessTokenEndpoint();
        // Uses an empty parameter map and empty strings in the places where DmmGamesApiConnection
        // passes the application id and hash key.
        DmmGamesApiRequest<T> request = new DmmGamesApiRequest<T>(
                REQUEST_METHOD,
                url,
                API_VAL_MESSAGE,
                new HashMap<String, String>(),
                "",
                "",
                entity,
                listener,
                errorListener);

        // Queued asynchronously; the true result only means that the request was added.
        mQueue.add(request);
        return true;
    }


}
