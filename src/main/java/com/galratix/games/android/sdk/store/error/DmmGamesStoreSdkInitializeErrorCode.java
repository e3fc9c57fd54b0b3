/*
 * Lists the codes that the start screen returns when it fails. 1xxx covers login, profile and
 * maintenance; 2xxx covers Config.Get; 3xxx covers User.Check. Within those two groups, the codes
 * give the failure kind, while every code in a group shares one message. getErrorString adds the
 * error code label to the message, and the caller appends the number.
 */
package com.galratix.games.android.sdk.store.error;

import android.content.Context;

import com.galratix.games.android.sdk.store.internal.R;

/**
 * 起動画面 (DmmGamesStoreSdkMainActivity) が失敗したときに結果の "errorCode" で返すコード.
 */
public enum DmmGamesStoreSdkInitializeErrorCode {
    LOGIN_CANCEL(1001, R.string.error_login_cancel),
    LOGIN_FAILED(1002, R.string.error_login_failed),
    PROFILE_REGISTER_CANCEL(1003, R.string.error_profile_register_cancel),
    MAINTENANCE(1004, R.string.error_maintenance),
    CONFIG_GET_HTTP_STATUS(2001, R.string.error_config_get),
    CONFIG_GET_API_RESULT_NONE(2002, R.string.error_config_get),
    CONFIG_GET_API_FAILED(2003, R.string.error_config_get),
    CONFIG_GET_EXECUTION(2004, R.string.error_config_get),
    CONFIG_GET_INTERRUPTED(2005, R.string.error_config_get),
    CONFIG_GET_FATAL(2006, R.string.error_config_get),
    USER_CHECK_HTTP_STATUS(3001, R.string.error_user_check),
    USER_CHECK_API_RESULT_NONE(3002, R.string.error_user_check),
    USER_CHECK_API_FAILED(3003, R.string.error_user_check),
    USER_CHECK_EXECUTION(3004, R.string.error_user_check),
    USER_CHECK_INTERRUPTED(3005, R.string.error_user_check),
    USER_CHECK_FATAL(3006, R.string.error_user_check);

    /**
     * The number is exposed both as this field and through getErrorCode.
     */
    public final int errorCode;
    /**
     * A string resource ID, resolved only when getErrorString is given a context.
     */
    private final int message;

    DmmGamesStoreSdkInitializeErrorCode(int errorCode, int message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return ダイアログの文言 (末尾は「エラーコード: 」)
     */
    public String getErrorString(Context context) {
        return context.getString(message) + context.getString(R.string.error_code_label);
    }
}
