/*
 * Converts loosely typed values into Integer, Long, Double, Boolean, String or Date. Each method
 * returns null for null input and accepts Number and String inputs. Any other input type, and a
 * string that fails to parse, ends in the exception built by ParseException.makeParseError, which
 * gets the NumberFormatException or java.text.ParseException as its cause when there is one.
 * parseString never throws, since it only calls toString.
 */
package com.galratix.android.lib.coresdk.parser;

import com.galratix.android.lib.coresdk.utility.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ParseUtil {

    private ParseUtil() {
        // 隠蔽
    }

    /**
     * Numbers are narrowed with intValue, so 3.9 becomes 3 and a Long outside the int range wraps
     * around. Strings must be plain decimal integers, so "3.0" or " 3" fails with the parse error.
     */
    public static Integer parseInteger(Object value) throws ParseException {
        if (value == null) return null;

        if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        Throwable cause = null;
        if (value instanceof String) {
            try {
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                cause = e;
            }
        }

        throw ParseException.makeParseError(Integer.class.getSimpleName(), value.toString(), cause);
    }

    public static Long parseLong(Object value) throws ParseException {
        if (value == null) return null;

        if (value instanceof Number) {
            return ((Number) value).longValue();
        }

        Throwable cause = null;
        if (value instanceof String) {
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                cause = e;
            }
        }

        throw ParseException.makeParseError(Long.class.getSimpleName(), value.toString(), cause);
    }

    public static Double parseDouble(Object value) throws ParseException {
        if (value == null) return null;

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        Throwable cause = null;
        if (value instanceof String) {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                cause = e;
            }
        }

        throw ParseException.makeParseError(Double.class.getSimpleName(), value.toString(), cause);
    }

    /**
     * A numeric string is read as an integer, and any nonzero value is true, so "0" gives false
     * and "2" gives true. Other strings fall back to Boolean.parseBoolean, which is true only for
     * "true" in any case, so "yes" gives false. Numbers are compared with zero as doubles, so 0.0
     * is false and 0.5 is true.
     */
    public static Boolean parseBoolean(Object value) throws ParseException {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean) value;

        if (value instanceof String) {
            try {
                return Integer.parseInt(value.toString()) == 0 ? false : true;
            } catch (NumberFormatException e) {
                return Boolean.parseBoolean(value.toString());
            }
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0 ? false : true;
        }

        throw ParseException.makeParseError(Boolean.class.getSimpleName(), value.toString(), null);
    }

    public static String parseString(Object value) {
        if (value == null) return null;

        return value.toString();
    }

    /**
     * Numbers are epoch times, multiplied by 1000 when isSeconds is set, so 1500 becomes 1,500,000
     * ms. Strings are read with the given SimpleDateFormat pattern, or with the default locale
     * pattern when format is empty. A new formatter is made on each call, so no formatter state is
     * shared between calls.
     */
    public static Date parseDate(Object value, String format, boolean isSeconds) throws ParseException {
        if (value == null) return null;

        if (value instanceof Number) {
            if (isSeconds) {
                return new Date(((Number) value).longValue() * 1000);
            } else {
                return new Date(((Number) value).longValue());
            }
        }

        Throwable cause = null;
        if (value instanceof String) {
            DateFormat sdf;
            if (!StringUtil.isEmpty(format)) {
                sdf = new SimpleDateFormat(format);
            } else {
                sdf = new SimpleDateFormat();
            }

            try {
                return sdf.parse(value.toString());
            } catch (java.text.ParseException e) {
                cause = e;
            }
        }

        throw ParseException.makeParseError(Date.class.getSimpleName(), value.toString(), cause);
    }
}
