package com.galratix.asdk.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日時の書式。
 */
public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    /**
     * @return HTTPヘッダー (Date / Expires) の書式 "EEE, dd MMM yyyy HH:mm:ss GMT"
     */
    public static String getCookieFormatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
