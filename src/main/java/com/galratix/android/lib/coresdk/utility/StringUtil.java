/*
 * Null-tolerant string checks: isEmpty treats only null and "" as empty, while isBlank also
 * accepts whitespace-only text such as "  ".
 */
package com.galratix.android.lib.coresdk.utility;

public final class StringUtil {

    private StringUtil() {
        throw new UnsupportedOperationException();
    }

    /** null または空文字 */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** null、空文字または空白のみ */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
