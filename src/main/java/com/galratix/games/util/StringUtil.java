/*
 * Null-tolerant emptiness check; a string of spaces counts as non-empty.
 */
package com.galratix.games.util;

/**
 * 文字列の判定.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return null または空文字の場合true
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
