/*
 * An unchecked exception for a failed Store SDK setup, carrying either a cause or a message.
 */
package com.galratix.games.android.sdk.store.error;

/**
 * Store SDKの初期化の失敗.
 */
public class DmmGamesStoreSdkInitializeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DmmGamesStoreSdkInitializeException(Throwable cause) {
        super(cause);
    }

    public DmmGamesStoreSdkInitializeException(String message) {
        super(message);
    }
}
