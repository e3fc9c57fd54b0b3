/*
 * Static string helper; isEmpty checks only length, so whitespace such as " " counts as not empty.
 */
package com.galratix.asdk.core.util;

/**
 * SDK共通のユーティリティ。
 */
public final class DmmCommonUtil {

    private DmmCommonUtil() {
    }

    /**
     * @return null または空文字の場合true
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
