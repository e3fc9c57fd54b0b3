package com.galratix.games.log.usage;

/**
 * 利用ログのエラーの種類.
 */
public enum ErrorKind {
    /** 起動時の初期化 */
    INITIALIZE
}
