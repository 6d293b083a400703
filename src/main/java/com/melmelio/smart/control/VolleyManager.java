/*
 * Holds one process-wide Volley request queue and an image loader backed by an in-memory LRU
 * bitmap cache, created on the first getInstance call.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyManager {


    // Singleton instance
    public static VolleyManager sInstance = null;

    public RequestQueue mRequestQueue;

    public ImageLoader mImageLoader;

    public VolleyManager(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        // LruCache counts entries unless sizeOf is overridden, so the cache keeps at most 10
        // bitmaps regardless of their byte size.
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache(10));
    }

    // Returns singleton class instance
    public static synchronized VolleyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }


    /**
     * Adapts LruCache to ImageLoader.ImageCache, keyed by the string the image loader passes in.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        public BitmapCache(int maxSize) {
            super(maxSize);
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
