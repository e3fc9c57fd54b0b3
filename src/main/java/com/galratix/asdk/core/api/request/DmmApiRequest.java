/*
 * Base for API commands sent as a POST whose body is a JSON object holding a command name and a
 * string-to-string params map. Subclasses set the command in their constructor and add entries to
 * the map from getApiParameters, often in their own getJson before calling this one. They build
 * the reply in getDmmResponse. The URL is only the base URI, since buildEndpoint adds nothing.
 * Sandbox mode uses portal-two's env=sandbox path; any other mode, null included, uses
 * env=develop.
 */
package com.galratix.asdk.core.api.request;

import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmRequest;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.api.response.DmmApiResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * DMM APIリクエストの基底クラスです。
 * これを継承したクラスを利用して、
 * DMM APIへ各種リクエストを行う。
 *
 * @param <T> 対応する APIコマンドのレスポンスタイプ
 */
@SuppressWarnings("unused")
public abstract class DmmApiRequest<T extends DmmApiResponse<?>> extends DmmRequest<T> {
    /** コマンド */
    private String command = "";
    /** APIパラメータ */
    private Map<String, String> apiParameters = new HashMap<>();

    /**
     * DmmApiRequest クラスの新しいインスタンスを初期化します。
     *
     * @param dmmApi 送信元の DMM API インスタンス
     */
    public DmmApiRequest(final DmmApi dmmApi) {
        super(dmmApi);
        // HTTPメソッドを POST に指定する
        setMethod("POST");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri.Builder getBaseUri() {
        // DMMプラットフォームサーバのURL
        return "sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())
               ? Uri.parse("https://www.portal-two.example/service/freegame/-/app/=/env=sandbox/").buildUpon()
               : Uri.parse("https://www.portal-two.example/service/freegame/-/app/=/env=develop/").buildUpon();
    }


    /**
     * JSONデータを作成します。
     * APIコマンド、各種パラメータなどで、以下に示すようなJSONデータを作成します。
     * <p>
     * {"command": "User.Check","params": {"exploit_id":"xxxx","app_id":"yyyy"} }
     *
     * @return JSON形式でエンコードされたAPIリクエストパラメータ
     */
    @Override
    protected String getJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.setCommand(command);
        // params points at apiParameters itself, not a copy, so entries a subclass puts just
        // before calling super.getJson are included.
        jsonObject.setParams(apiParameters);
        return getJsonEncoder().format(jsonObject);
    }

    /**
     * DMM APIがサポートする各種APIコマンド情報を表します。
     */
    static class JsonObject {
        /**
         * Holds only the two values written to the body: command is null and params empty until
         * getJson sets both.
         */
        private String command;
        private Map<String, String> params;

        JsonObject() {
            command = null;
            params = new HashMap<String, String>();
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }
    }

    @Override
    protected void buildEndpoint(Uri.Builder uriBuilder) {
        // エンドポイントを持たないため、何もしない
    }

    protected String getCommand() {
        return this.command;
    }

    protected void setCommand(String command) {
        this.command = command;
    }

    /**
     * 各種APIパラメータを取得します。
     *
     * @return APIパラメータ
     */
    public Map<String, String> getApiParameters() {
        // Returns the live map, so changes go straight into the next JSON body.
        return apiParameters;
    }
}
