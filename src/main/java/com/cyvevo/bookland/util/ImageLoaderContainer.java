/*
 * Builds one volley ImageLoader for the process on its own request queue, with an LRU cache of
 * decoded bitmaps keyed by URL; getImageLoader returns null until init has run.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the process-wide volley ImageLoader that fetches the store's cover pictures, with a small
 * in-memory cache. ApplicationInitializer creates it.
 */
public class ImageLoaderContainer {

    private static final int CACHE_SIZE = 4 * 1024 * 1024;

    private static ImageLoader imageLoader;

    public static void init(Context context) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new BitmapCache(CACHE_SIZE));
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Weighs each bitmap by its pixel bytes against the 4 * 1024 * 1024 budget: a 100 by
            // 150 ARGB_8888 cover counts 400 * 150 = 60,000 bytes, so about 69 fit before the
            // least recently used one goes.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
