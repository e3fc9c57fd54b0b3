/*
 * Sends one Volley request and turns the JSON body of the reply into an instance of the given
 * response class with Gson, then hands it to a DmmListener. The constructor sets the form
 * parameters (only for POST), a 20-second timeout and caching off. setCacheKey, setHeaders and
 * setCacheExpiry may replace these defaults before the request is queued. When the request is
 * sent, Volley calls getHeaders, getParams and getCacheKey; it later calls parseNetworkResponse
 * and, on success, deliverResponse with its result. Decode and JSON failures become a ParseError
 * for the error listener, so the DmmListener is not called.
 */
package com.galratix.asdk.core.anystore.connection;

import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.util.DateTimeUtil;
import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

/**
 * 共通APIリクエスト
 * <p />
 * @param <T> レスポンスオブジェクト(DTO)
 *
 */

public class DmmGamesApiRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> responseObjectClass;
    private final DmmListener<T> listener;

    /** ヘッダ情報 */
    private Map<String, String> headers;
    /** リクエストパラメータ */
    private Map<String, String> mParams;
    /**
     * When non-null, this replaces Volley's default cache key; for POST requests the constructor
     * sets it from cacheKey through setPostParams.
     */
    private String mCacheKey;
    private int mCacheExpiry;
    // 設定1時間でキャッシュから消す
    protected static final int DEFAULT_CACHE_EXPIRY = 60 * 60 * 1000;
    /** HTTP通信 タイムアウト時間 */
    private static final int DEFAULT_TIMEOUT_MS = 20000;

    /**
     * コンストラクタ
     * <p />
     *
     * @param method 動詞[GET/POST]
     * @param url URL
     * @param cacheKey キャッシュキー
     * @param params 変換後パラメータ
     * @param accessKey アクセスキー
     * @param message 固定サフィックス
     * @param responseObjectClass レスポンスオブジェクトクラス
     * @param listener 成功時リスナー(DmmListener)
     * @param errorListener エラー時リスナー
     *
     */
    public DmmGamesApiRequest(Integer method, String url, String cacheKey, Map<String, String> params,
                        String accessKey, String message, Class<T> responseObjectClass, DmmListener<T> listener,
                        Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseObjectClass = responseObjectClass;
        // For any method other than POST, mParams stays null, so getParams returns null.
        if (method == Request.Method.POST) {
            this.mParams = setPostParams(cacheKey, params, accessKey, message);
        }
        this.listener = listener;
        // Each attempt waits up to 20,000 ms; the retry count and backoff multiplier are Volley's
        // defaults.
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching starts off, so parseNetworkResponse builds no cache entry unless a caller turns
        // caching on again with setShouldCache(true).
        setShouldCache(false);
    }

    /**
     * キャッシュキー設定
     * @param cacheKey 設定キャッシュキー
     */
    public void setCacheKey(String cacheKey) {
        this.mCacheKey = cacheKey;
    }

    @Override
    public String getCacheKey() {
        // A null key falls back to Volley's default key.
        if (mCacheKey != null) {
            return mCacheKey;
        }
        return super.getCacheKey();
    }

    /**
     * ヘッダ設定
     * @param headers 設定ヘッダ
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * ヘッダ取得
     * @return ヘッダマップ
     * @throws AuthFailureError 自動スロー
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers given to setHeaders replace the default map as a whole; they are not merged with
        // it.
        if (this.headers != null)
            return this.headers;
        return super.getHeaders();
    }

    /**
     * リクエストパラメータ設定
     * @return 設定リクエストパラメータ
     */
    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    /**
     * リスナー
     * @param response 設定レスポンス
     */
    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset named in the Content-Type header, or with Volley's
            // default when the header names none.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            Cache.Entry cacheEntry = null;
            // A cache entry is built only when caching is on; otherwise the success response
            // carries a null entry and nothing is stored.
            if (shouldCache()) {
                cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                cacheEntry = enforceClientCaching(cacheEntry, response);
            }
            return Response.success(
                    gson.fromJson(json, responseObjectClass),
                    cacheEntry);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Override Cache Entry Expiration.
     */
    protected Cache.Entry enforceClientCaching(Cache.Entry in, NetworkResponse response) {
        // The entry is kept as the server sent it while it is still fresh or while the client
        // expiry is not positive; only an already expired entry gets a new lifetime.
        if(!in.isExpired() || getClientCacheExpiry() == null || getClientCacheExpiry() <= 0){
            // Don't have to override expiration
            return in;
        }
        long now = System.currentTimeMillis();
        // With the default expiry and now = 1,000,000 ms, expire is 4,600,000 ms, one hour later.
        long expire = now + getClientCacheExpiry();

        // Removing Cache-Control makes Volley's header parser read the Date and Expires headers
        // written below instead; this edits the response's own header map.
        response.headers.remove("Cache-Control");

        response.headers.put("Date", DateTimeUtil.getCookieFormatDate(new Date(now)));
        response.headers.put("Expires", DateTimeUtil.getCookieFormatDate(new Date(expire)));

        return HttpHeaderParser.parseCacheHeaders(response);

    }

    public void setCacheExpiry(int cacheExpiry){
        this.mCacheExpiry = cacheExpiry;
    }

    protected Integer getClientCacheExpiry(){
        // Never calling setCacheExpiry, or calling setCacheExpiry(0), gives 3,600,000 ms;
        // setCacheExpiry(5000) gives 5,000 ms.
        return mCacheExpiry == 0 ? DEFAULT_CACHE_EXPIRY : mCacheExpiry;
    }

    /**
     * クライアントサイド用パラメータ生成
     *
     * @param cacheKey アクセスキー除いたキャッシュキー
     * @param params 変換後パラメータ
     * @param accessKey アクセスキー
     * @param message 受信種別
     *
     * @return クライアントサイドで使う共通パラメータ
     *
     */

    public Map<String, String> setPostParams(String cacheKey, Map<String, String> params,
            String accessKey, String message) {

        // Only records cacheKey as this request's cache key; params is returned as given and
        // becomes mParams.
        setCacheKey(cacheKey);
        return params;
    }
    private Boolean isLoginSmartPhone() {
        return (mParams.get("message").equals("Auth.LoginSmartPhone"));
    }
}
