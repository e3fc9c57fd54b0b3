/*
 * Immutable error value whose message and URL are never null. A null message is looked up from the
 * code, and a null URL becomes an empty string.
 */
package com.galratix.asdk.core.store;

/**
 * An error answered by a store / platform API. Built from the code alone, the message comes from
 * the SDK's own table.
 */
public class DmmApiError {

    /** ログインIDまたはパスワードの誤り */
    public static final int LOGIN_FAILED = 1;
    /** アカウントのロック (解除ページのURLあり) */
    public static final int ACCOUNT_LOCKED = 2;
    /** アクセストークンの更新の拒否 */
    public static final int REFRESH_TOKEN_REFUSED = 510;

    private final int errorCode;
    private final String errorMessage;
    private final String errorUrl;

    public DmmApiError(int errorCode) {
        this(errorCode, null, null);
    }

    public DmmApiError(int errorCode, String errorMessage, String errorUrl) {
        this.errorCode = errorCode;
        // For example, new DmmApiError(2) gets the locked-account text, and new DmmApiError(999)
        // gets the generic text with (999) appended.
        this.errorMessage = errorMessage != null ? errorMessage : messageOf(errorCode);
        this.errorUrl = errorUrl != null ? errorUrl : "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return ユーザーが開くページのURL (ない場合は空文字)
     */
    public String getErrorUrl() {
        return errorUrl;
    }

    private static String messageOf(int errorCode) {
        switch (errorCode) {
            case LOGIN_FAILED:
                return "ログインIDまたはパスワードが正しくありません。";
            case ACCOUNT_LOCKED:
                return "アカウントがロックされています。";
            case REFRESH_TOKEN_REFUSED:
                return "アクセストークンの更新に失敗しました。";
            default:
                // Any code other than the three constants, including 0 or a negative one, ends
                // here and shows the code in parentheses.
                return "エラーが発生しました。(" + errorCode + ")";
        }
    }
}
