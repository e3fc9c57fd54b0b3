/*
 * Forwards debug messages to android.util.Log under the caller's tag, turning a null message into
 * "null".
 */
package com.galratix.asdk.core;

/**
 * SDKのデバッグログ。メッセージはnullでもかまいません。
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
