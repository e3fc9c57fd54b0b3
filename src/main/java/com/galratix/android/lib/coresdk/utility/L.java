/*
 * Wraps android.util.Log under one fixed tag and drops any call whose level LogLevel.isOutput does
 * not allow under THRESHOLD. v and e(Throwable) append key=value extras to the message through
 * withPairs, and the other methods pass the message as is, with null shown as "null".
 */
package com.galratix.android.lib.coresdk.utility;

import android.util.Log;
import android.util.Pair;

import com.galratix.android.lib.coresdk.AppCoreException;
import com.galratix.android.lib.coresdk.constant.LogLevel;

/**
 * ログ出力(android.util.Log)。THRESHOLD 未満のレベルは出力しない
 */
public final class L {
    private static final String TAG = "coresdk";
    /**
     * This single constant decides the output of every method in the class.
     */
    private static final LogLevel THRESHOLD = LogLevel.DEBUG;

    private L() {
        throw new UnsupportedOperationException();
    }

    public static void v(String msg, Pair<String, ?>... extras) {
        if (THRESHOLD.isOutput(LogLevel.VERBOSE)) {
            Log.v(TAG, withPairs(msg, extras));
        }
    }

    public static void d(String msg) {
        if (THRESHOLD.isOutput(LogLevel.DEBUG)) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg, Throwable t) {
        if (THRESHOLD.isOutput(LogLevel.WARNING)) {
            Log.w(TAG, String.valueOf(msg), t);
        }
    }

    public static void e(String msg) {
        if (THRESHOLD.isOutput(LogLevel.ERROR)) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void e(Throwable t) {
        if (THRESHOLD.isOutput(LogLevel.ERROR)) {
            // Only an AppCoreException carries extra parameters; any other throwable logs just its
            // toString.
            Pair<String, ?>[] params = (t instanceof AppCoreException) ? ((AppCoreException) t).getParams() : null;
            Log.e(TAG, withPairs(String.valueOf(t), params), t);
        }
    }

    private static String withPairs(String msg, Pair<String, ?>[] pairs) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        // A null pairs array leaves the message unchanged.
        if (pairs != null) {
            for (Pair<String, ?> pair : pairs) {
                // e.g. msg "load" with pairs (id, 5) and (name, null) becomes "load id=5
                // name=null".
                sb.append(' ').append(pair.first).append('=').append(pair.second);
            }
        }
        return sb.toString();
    }
}
