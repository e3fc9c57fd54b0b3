/*
 * Exception raised by JsonParser, built mostly through static factories that each pair one fixed
 * message constant with key/value pairs such as fieldName, type or value. The constructors only
 * forward the message, cause and pairs to AppCoreException, which receives the pairs as extra
 * context.
 */
package com.galratix.android.lib.coresdk.parser;

import android.util.Pair;

import com.galratix.android.lib.coresdk.AppCoreException;

public class ParseException extends AppCoreException {

    public static final String ERROR_MESSAGE_JSON = "文字列がJson形式ではありません。";
    public static final String ERROR_MESSAGE_PARSE = "変換できません。";
    public static final String ERROR_MESSAGE_MODEL = "モデルが生成できません。";
    public static final String ERROR_MESSAGE_ASSIGN = "代入できません。";
    public static final String ERROR_MESSAGE_OBJECT = "値がオブジェクトではありません。";
    public static final String ERROR_MESSAGE_ARRAY = "値が配列ではありません。";
    public static final String ERROR_MESSAGE_OTHER = "エラーが発生しました。";

    public ParseException() {
        super();
    }

    public ParseException(String message, Pair<String, ?>... extra) {
        super(message, extra);
    }

    public ParseException(Throwable e, Pair<String, ?>... extra) {
        super(e, extra);
    }

    public ParseException(String message, Throwable e, Pair<String, ?>... extra) {
        super(message, e, extra);
    }

    /**
     * Attaches the whole input text, which may be large, along with the JSON library's error as
     * the cause.
     */
    public static ParseException makeJsonError(String json, Throwable e) {
        return new ParseException(ERROR_MESSAGE_JSON, e, Pair.create("json", json));
    }

    public static ParseException makeModelError(String model, Throwable e) {
        return new ParseException(ERROR_MESSAGE_MODEL, e, Pair.create("model", model));
    }

    public static ParseException makeParseError(String type, String value, Throwable e) {
        return new ParseException(ERROR_MESSAGE_PARSE, e
                , Pair.create("type", type)
                , Pair.create("value", value));
    }

    /**
     * Has no cause; JsonParser passes the text "null" for an absent primitive key and the value's
     * toString when JSONObject.put rejects a value.
     */
    public static ParseException makeAssignError(String fieldName, String type, String value) {
        return new ParseException(ERROR_MESSAGE_ASSIGN
                , Pair.create("fieldName", fieldName)
                , Pair.create("type", type)
                , Pair.create("value", value));
    }

    public static ParseException makeObjectError(String fieldName) {
        return new ParseException(ERROR_MESSAGE_OBJECT
                , Pair.create("fieldName", fieldName));
    }

    public static ParseException makeArrayError(String fieldName) {
        return new ParseException(ERROR_MESSAGE_ARRAY
                , Pair.create("fieldName", fieldName));
    }

    /**
     * The cause may be null, as for unsupported list type arguments, leaving only the generic
     * message.
     */
    public static ParseException makeOtherError(Throwable e) {
        return new ParseException(ERROR_MESSAGE_OTHER, e);
    }
}
