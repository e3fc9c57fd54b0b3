package com.galratix.asdk.core.anystore.connection;

import android.content.Context;

import com.galratix.asdk.core.store.DmmListener;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * ユーザー年齢情報の確認
 */
public class UserGradeConnection<T> extends DmmGamesApiConnection<T> {
    
    /** APIリクエストURL */
    private static final String API_URL = "https://personal.games.store.example/user/v1/grade/";
    /** APIリクエストメソッド */
    private static final Integer REQUEST_METHOD = Request.Method.GET;
    /** 固定サフィックス */
    public static final String API_VAL_MESSAGE = "games-personal.check-user-grade";
    /** 必須項目 */
    private static final String[] REQUIRED_PARAM_NAMES = new String[] {};

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param array mapパラメータ
     * @param clazz レスポンスオブジェクト
     * @param listener 成功時処理リスナ
     */
    public UserGradeConnection(Context context, Map<String, String> array, Class<T> clazz,
            DmmListener<T> listener) {
        // Fixed URL, GET method and message. The given map is passed on as the request parameters.
        super(API_URL, REQUEST_METHOD, context, API_VAL_MESSAGE, array, clazz, listener);
        // An empty array is registered, so no parameter name is marked as required for this API.
        this.setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param array mapパラメータ
     * @param clazz レスポンスオブジェクト
     * @param listener 成功時処理リスナ
     * @param errorListener エラー時処理リスナ(未使用)
     */
    public UserGradeConnection(Context context, Map<String, String> array, Class<T> clazz,
            DmmListener<T> listener, Response.ErrorListener errorListener) {
        // Builds the request exactly like the four-argument constructor.
        super(API_URL, REQUEST_METHOD, context, API_VAL_MESSAGE, array, clazz, listener);
        this.setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }
}
