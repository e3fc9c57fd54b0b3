/*
 * Describes a failed login, as built by checkError. The retry flag is set only for the portal's
 * generic failure, which shows a localized message; any other message is passed on as given, with
 * retry false.
 */
package com.galratix.games.android.auth;

/**
 * ログインの失敗.
 */
public class DmmGamesAndroidAuthError {

    private final String errorMessage;
    private final boolean retry;

    DmmGamesAndroidAuthError(String errorMessage, boolean retry) {
        this.errorMessage = errorMessage;
        this.retry = retry;
    }

    /**
     * @return やり直せる失敗 (通信など) の場合true
     */
    public boolean isRetry() {
        return retry;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
