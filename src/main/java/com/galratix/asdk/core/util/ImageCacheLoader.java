/*
 * Keeps decoded bitmaps in memory, keyed by URL, as the image cache that Volley's ImageLoader
 * reads and fills. An LruCache drops the least recently used entries once the summed size passes
 * the limit given to the constructor.
 */
package com.galratix.asdk.core.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 画像のメモリーキャッシュ (LRU、サイズはKB単位)。
 */
public class ImageCacheLoader implements ImageLoader.ImageCache {

    /**
     * The limit and each entry's size are both counted in KB, so the two must stay in the same
     * unit.
     */
    private final LruCache<String, Bitmap> cache;

    /**
     * @param maxSizeKb キャッシュの上限 (KB)
     */
    public ImageCacheLoader(int maxSizeKb) {
        cache = new LruCache<String, Bitmap>(maxSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division rounds down: a 100x100 bitmap at 4 bytes per pixel has 400 row
                // bytes, and 400 * 100 / 1024 gives 39 KB; a bitmap under 1 KB counts as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        // Returns null on a miss, and Volley then loads the image from the network.
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
