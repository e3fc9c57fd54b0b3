/*
 * Reports whether the current thread is the main thread, by comparing its looper with the main
 * looper. A thread with no looper gets null and so counts as not the UI thread.
 */
package com.galratix.games.android.util.concurrent;

import android.os.Looper;

/**
 * スレッドの判定.
 */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
