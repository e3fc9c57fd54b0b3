/*
 * Filters out repeated taps by remembering, in one static field shared by every caller, when the
 * last tap was accepted. A tap is ignored when it comes within the interval of that tap.
 */
package com.galratix.asdk.core.util;

import android.os.SystemClock;

/**
 * 画面操作の共通処理。
 */
public final class UiUtil {

    /** 連続タップとみなす間隔 (ms) */
    private static final long DOUBLE_CLICK_INTERVAL = 1000;

    /**
     * 0 means that no tap has been accepted since start or since initializeLastTimeClicked.
     */
    private static long lastTimeClicked;

    private UiUtil() {
    }

    /**
     * 次のタップを連続タップとみなさないようにします。
     */
    public static synchronized void initializeLastTimeClicked() {
        lastTimeClicked = 0;
    }

    /**
     * @return 前回受け付けたタップから間もない場合true (そのタップは無視してください)
     */
    public static synchronized boolean isDoubleClicked() {
        long now = SystemClock.elapsedRealtime();
        // Only accepted taps move the start of the window: with a tap accepted at 5000 ms, a tap
        // at 5600 is ignored and a tap at 6000 is accepted, because 6000 - 5000 is not under 1000.
        if (lastTimeClicked != 0 && now - lastTimeClicked < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastTimeClicked = now;
        return false;
    }
}
