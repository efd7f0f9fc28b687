/*
 * In-memory cache of decoded bitmaps for Volley's ImageLoader, keyed by the loader's cache key,
 * that evicts the least recently used entries first.
 */
package cn.com.torvefen.wanjiake.map.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache implements ImageLoader.ImageCache {

    // Entry sizes are counted in pixels
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            10 * 1024 * 1024) {
        // With a capacity of 10 * 1024 * 1024 = 10,485,760 pixels, about ten 1024 x 1024 bitmaps
        // fit before eviction starts.
        protected int bitmapSize(
                 String key,
                 Bitmap bitmap) {
            return bitmap.getWidth() * bitmap.getHeight();
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmapSize(key, bitmap);
        }
    };
    @Override
    public  Bitmap getBitmap(String key) {
        return cache.get( key );
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        cache.put( key, bitmap );
    }
}
