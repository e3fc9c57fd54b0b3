package com.galratix.asdk.core.store;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue of the process.
 */
public final class DmmRequestHolder {

    private static RequestQueue queue;

    private DmmRequestHolder() {
    }

    /**
     * @param context 初回はnull不可 (以降は無視されます)
     * @return プロセスで共通のリクエストキュー
     */
    public static synchronized RequestQueue newRequestQueue(Context context) {
        if (queue == null) {
            if (context == null) {
                throw new IllegalStateException("no request queue yet");
            }
            // HttpURLConnection (HurlStack), with Volley's usual disk cache
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }
}
