/*
 * Raised by the intent helper when a login result lacks a unique ID or a secure ID.
 */
package com.galratix.games.android.auth;

/**
 * ログイン画面がOKを返したがログイン情報がない.
 */
public class DmmGamesAndroidAuthFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DmmGamesAndroidAuthFailedException(String message) {
        super(message);
    }
}
