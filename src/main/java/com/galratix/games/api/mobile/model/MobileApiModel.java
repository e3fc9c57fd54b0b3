/*
 * Common envelope for mobile API replies, filled by Gson reflection. Each subclass binds T, so
 * Gson parses result as that subclass's entry type.
 */
package com.galratix.games.api.mobile.model;

import com.google.gson.annotations.SerializedName;

/**
 * モバイルAPIのレスポンス {"code":"OK"|"NG","error_number":…,"error_message":…,"result":{…}}.
 */
public abstract class MobileApiModel<T> {

    public enum Code {
        OK,
        NG
    }

    /**
     * Null when the reply has no code, or a value other than OK or NG.
     */
    private Code code;
    @SerializedName("error_number")
    private int errorNumber;
    @SerializedName("error_message")
    private String errorMessage;
    /**
     * Null when the reply carries no result, for example alongside an NG code.
     */
    private T result;

    public Code getCode() {
        return code;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getResult() {
        return result;
    }
}
