/*
 * Parses the common envelope for every command response. loadJson records whether code is OK and
 * reads error_number. It then settles the error message and passes the result object to the
 * subclass's loadResult. isSuccess needs both the parent's success and code OK.
 */
package com.galratix.asdk.core.api.response;

import com.galratix.asdk.api.DmmResponse;
import com.galratix.asdk.core.api.request.DmmApiRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * DMM APIコマンドのレスポンス。本文は
 * {"code":"OK"|"NG","error_number":0,"error_message":"…","result":{…}} の形です。
 * HTTPが2xxで code が OK の場合のみ成功です。
 */
public abstract class DmmApiResponse<T extends DmmApiRequest<?>> extends DmmResponse<T> {

    /**
     * A single Gson instance shared by the subclasses; Gson is thread-safe, so it can be reused.
     */
    protected static final Gson GSON = new Gson();

    // loadJson runs inside the super constructor: these fields must have no initializers
    private boolean apiSucceeded;
    private int errorNumber;

    public DmmApiResponse(T request, IHttpResponse response) throws IOException {
        super(request, response, null);
    }

    @Override
    protected void loadJson(String src) {
        JsonObject json;
        try {
            // Malformed JSON throws a Gson runtime exception and is handled like an empty body:
            // apiSucceeded stays false, errorNumber stays 0, and the error message is left
            // untouched.
            json = GSON.fromJson(src, JsonObject.class);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null) {
            return;
        }
        apiSucceeded = "OK".equals(text(json, "code"));
        // A missing error_number reads as 0, the same value as no error.
        errorNumber = json.has("error_number") ? json.get("error_number").getAsInt() : 0;
        // Both the parent's isSuccess and code OK clear the message. Otherwise a non-null
        // error_message replaces it, and without one the earlier message stays. For example, code
        // NG with error_message "x" gives "x".
        if (apiSucceeded && super.isSuccess()) {
            setErrorMessage(null);
        } else if (text(json, "error_message") != null) {
            setErrorMessage(text(json, "error_message"));
        }
        // A missing or non-object result, such as null or an array, skips loadResult entirely,
        // even on success.
        if (json.has("result") && json.get("result").isJsonObject()) {
            loadResult(json.getAsJsonObject("result"));
        }
    }

    /**
     * result を読み込みます。
     */
    protected abstract void loadResult(JsonObject result);

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && apiSucceeded;
    }

    /**
     * @return APIのエラー番号 (0: エラーなし、2000: プロフィール未登録、300: exploit_id 不正)
     */
    public int getErrorNumber() {
        return errorNumber;
    }

    protected static String text(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // Returns null for a missing key or JSON null; a number comes back as text, so 2000
        // becomes "2000".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
