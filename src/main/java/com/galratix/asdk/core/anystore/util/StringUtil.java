/*
 * Formats text under Locale.US, so numbers ignore the device's locale settings.
 */
package com.galratix.asdk.core.anystore.util;

import java.util.Locale;

public class StringUtil {

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

}
