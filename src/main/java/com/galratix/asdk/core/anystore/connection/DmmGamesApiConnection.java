/*
 * Builds and queues authenticated games-API requests. A subclass or caller supplies the URL,
 * method, message value and parameters, and must set the required parameter names. connectSecure
 * checks the parameters and loads the application id and hash key from the raw resource
 * application_key. It then turns the parameters into a query string for GET, attaches the token
 * headers and optional caching and tag, and adds the request to a Volley queue. The parsed
 * response goes to the DmmListener and failures to the error listener; the connectSecure overloads
 * only fill in defaults for the six-argument form.
 */
package com.galratix.asdk.core.anystore.connection;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.galratix.asdk.R;
import com.galratix.asdk.core.store.ApplicationKey;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.store.DmmRequestHolder;
import com.galratix.asdk.core.util.DmmCommonUtil;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * DMM GAMES API共通部分です。
 *
 */
public class DmmGamesApiConnection<T> {
    /**
     * Error code and message shown together as one toast, message first and then the code in
     * parentheses, such as (A001).
     */
    public static final String[] API_PARAMS_ERR = new String[] {
            "A001",
            "システムエラーが発生しました。"
    };


    /**
     * Sent as the request's message, and used as the cache key when no cacheKey is set.
     */
    private String message;
    private String apiUrl;
    private Map<String, String> params;
    /**
     * Must be set before connectSecure, since dataCheck reads it; an empty array accepts any
     * parameters.
     */
    private String[] requiredParamNames;

    private Context context;
    private Class<T> entity;

    private Integer requestMethod;

    private RequestQueue mQueue;

    /**
     * Optional cache key; getCacheKey falls back to message when this is null. It is separate from
     * connectSecure's cacheKey parameter, which is a request tag.
     */
    private String cacheKey;

    /*
     * Listener
     */
    protected DmmListener<T> listener;


    /**
     * Used unless a constructor or setErrorListener replaces it; it only shows a toast.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            error.printStackTrace();

            String toastMsg = "";
            if (error.getCause() instanceof JsonSyntaxException ||
                    error.getCause() instanceof UnsupportedEncodingException) {
                // いずれかの例外の場合は、Jsonのフォーマットが間違っていたとする。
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
     * @param context
     *            Context
     * @param message
     *            String
     * @param params
     *           　Map<String, String>
     * @param errorListener
     *           　Response.ErrorListener
     * @param listener 　DmmListener
     */
    public DmmGamesApiConnection(
            Context context
            , String message
            , Map<String, String> params
            , Class<T> entity
            , DmmListener<T> listener
            , Response.ErrorListener errorListener) {
        this.context = context;
        this.message = message;
        this.params = params;
        this.entity = entity;
        this.listener = listener;
        // This constructor stores the given error listener in place of the default.
        this.errorListener = errorListener;
        mQueue = DmmRequestHolder.newRequestQueue(context);
    }

    /**
     * コンストラクタ.
     *
     * @param context
     *            Context
     * @param message
     *            String
     * @param params
     *           　Map<String, String>
     * @param listener 　DmmListener
     */
    public DmmGamesApiConnection(
            String apiUrl
            , Integer requestMethod
            , Context context
            , String message
            , Map<String, String> params
            , Class<T> entity
            , DmmListener<T> listener) {
        // This constructor keeps the default toast error listener.
        this.apiUrl = apiUrl;
        this.requestMethod = requestMethod;
        this.context = context;
        this.message = message;
        this.params = params;
        this.entity = entity;
        this.listener = listener;
        mQueue = DmmRequestHolder.newRequestQueue(context);
    }

    /**
     *　接続処理（認証必須）.
     * @param accessToken             String
     * @param oldAccessToken        String
     * @param endSessionErrorDialog boolean
     * @param cacheFlag             boolean
     * @param expiryMs              int
     * @param cacheKey リクエストタグ
     * @return result
     *         boolean
     */
    public boolean connectSecure(String accessToken, String oldAccessToken, boolean endSessionErrorDialog,
                                 boolean cacheFlag, int expiryMs, String cacheKey) {

        // A failed check returns false without queuing anything or calling either listener; the
        // toast appears only when endSessionErrorDialog is true.
        if (!dataCheck(this.params)) {
            if (endSessionErrorDialog) {
                Toast.makeText(this.context,
                        String.format("%s(%s)",
                                new Object[] {API_PARAMS_ERR[1] , API_PARAMS_ERR[0]}),
                        Toast.LENGTH_LONG).show();
            }
            return false;
        }

        // A missing or unreadable application_key resource also returns false without any
        // callback.
        ApplicationKey key = getApplicationKey();
        if (null == key) {
            return false;
        }

        // GETの場合、パラメータをクエリ文字列としてURLに付与
        // apiUrl itself stays as given, so a later call on the same instance builds the same URL.
        String url = apiUrl;
        // Example: params {a=1} on GET give apiUrl with ?a=1 appended; for other methods, the
        // parameters are handed to the request as they are.
        if (requestMethod == Request.Method.GET) {
            url = buildUrl(this.params);
        }
        // The application id and hash key come from the key resource, alongside the method, URL,
        // message and parameters.
        DmmGamesApiRequest<T> request = new DmmGamesApiRequest<T>(
                requestMethod
                , url
                , this.message
                , this.params
                , key.getApplicationId()
                , key.getHashKey()
                , entity
                , listener
                , errorListener);

        // With caching on, the response is kept for expiryMs under getCacheKey(), which is the
        // same key clearCache removes.
        if (cacheFlag) {
            request.setShouldCache(cacheFlag);
            request.setCacheExpiry(expiryMs);
            request.setCacheKey(getCacheKey());

        }

        // The new token always goes in x-access-token; x-access-token-old is added only when an
        // old token is given, as GamesAuthAgent does for the refresh call.
        Map<String, String> map = new HashMap<String, String>();
        map.put("x-access-token", accessToken);
        if (!DmmCommonUtil.isEmpty(oldAccessToken)) {
            map.put("x-access-token-old", oldAccessToken);
        }
        request.setHeaders(map);

        // Here cacheKey is the method parameter, not the field: it tags the request so that
        // cancelAll with the same value can cancel it.
        if (!DmmCommonUtil.isEmpty(cacheKey)) {
            request.setTag(cacheKey);
        }

        // True means queued; the outcome arrives later through the listeners.
        mQueue.add(request);
        return true;
    }

    public boolean connectSecure(String accessToken, boolean endSessionErrorDialog,
                                 boolean cacheFlag, int expiryMs, String cacheKey) {
        // Same as the six-argument form with no old token.
        return connectSecure(accessToken, "", endSessionErrorDialog, cacheFlag, expiryMs, cacheKey);
    }

    /**
     *　接続処理（認証必須）.
     * @param accessToken        String
     * @param endSessionErrorDialog boolean
     * @param cacheFlag             boolean
     * @param expiryMs              int
     */
    public boolean connectSecure(final String accessToken,
                                 final boolean endSessionErrorDialog, final boolean cacheFlag,
                                 final int expiryMs) {
        // No tag.
        return connectSecure(accessToken, endSessionErrorDialog, cacheFlag, expiryMs, null);
    }

    /**
     *　接続処理（認証必須）.
     * @param accessToken        String
     * @param endSessionErrorDialog boolean
     */
    public boolean connectSecure(final String accessToken, final boolean endSessionErrorDialog) {
        // No caching and no tag.
        return connectSecure(accessToken, endSessionErrorDialog, false, 0, null);
    }

    /**
     * 　接続処理（認証必須）
     * @param accessToken アクセストークン
     */
    public boolean connectSecure(final String accessToken) {
        // Shows the parameter-error toast, with no caching and no tag.
        return connectSecure(accessToken, true, false, 0, null);
    }

    /**
     * 　接続処理（認証必須）
     * @param accessToken アクセストークン
     * @param oldAccessToken 旧アクセストークン
     */
    public boolean connectSecure(final String accessToken,
                                 final String oldAccessToken) {
        // Sends both tokens as headers and shows the toast on bad parameters, with no caching and
        // an empty tag.
        return connectSecure(accessToken, oldAccessToken, true, false, 0, "");
    }

    /**
     * Counts the required names found among the keys, and fails if any found value is empty or
     * fewer names were found than required. Example: required {id, name} with {id=1, name=""}
     * reaches count 2 but has an empty value, so false. With {id=1}, the count of 1 is below 2, so
     * false. Extra keys are ignored, and an empty required list always passes.
     */
    public boolean dataCheck(final Map<String, String> params) {
        int matchCount = 0;
        boolean result = true;
        for (final Map.Entry<String, String> param : params.entrySet()) {
            for (int i = 0; i < this.requiredParamNames.length; i++) {
                final String targetParam = this.requiredParamNames[i];
                if (param.getKey().equals(targetParam)) {
                    matchCount++;
                    if (DmmCommonUtil.isEmpty(param.getValue())) {
                        result = false;
                    }
                }
            }
        }

        if (matchCount < this.requiredParamNames.length) {
            result = false;
        }

        return result;
    }

    /**
     * Appends every parameter to apiUrl as an encoded query parameter, in the map's iteration
     * order, keeping any query already present.
     */
    private String buildUrl(final Map<String, String> params) {
        final Uri.Builder builder = Uri.parse(apiUrl).buildUpon();
        for (final Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    public String[] getRequiredParamNames() {
        return requiredParamNames;
    }

    /**
     * Call before connectSecure; the refresh subclass does so in its constructors.
     */
    public void setRequiredParamNames(String[] requiredParamNames) {
        this.requiredParamNames = requiredParamNames;
    }

    public void clearCache() {
        // Removes the entry stored under getCacheKey(), the key the response was cached under.
        mQueue.getCache().remove(getCacheKey());
    }

    /**
     * Cancels queued requests whose tag equals this value, as set by connectSecure's last
     * argument.
     */
    public void cancelAll(String tag) {
        mQueue.cancelAll(tag);
    }

    /**
     * Returns null when the resource is absent or cannot be read; otherwise parses its JSON text
     * into ApplicationKey with Gson.
     */
    private ApplicationKey getApplicationKey() {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        // Looks the resource up by name in this app's package; 0 means there is no such resource.
        int resId = resources.getIdentifier("application_key", "raw", packageName);
        if (0 == resId) {
            return null;
        }

        InputStream is = null;
        String appKeyText = null;
        try {
            is = resources.openRawResource(resId);
            int size = is.available();
            byte[] buffer = new byte[size];
            while (is.read(buffer) != -1) {
            }
            // Decoded with the platform default charset.
            appKeyText = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether or not reading failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (appKeyText == null) {
            return null;
        }
        else {
            return new Gson().fromJson(appKeyText, ApplicationKey.class);
        }

    }

    /**
     * GamesAuthAgent.secureConnect uses this to deliver token failures to the connection's
     * listener.
     */
    public DmmListener<T> getListener() {
        return listener;
    }

    public void setListener(DmmListener<T> listener) {
        this.listener = listener;
    }

    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public String getCacheKey() {
        // Example: with no setCacheKey, a refresh connection caches under
        // games-personal.refresh-access-token.
        return cacheKey != null ? cacheKey : message;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
