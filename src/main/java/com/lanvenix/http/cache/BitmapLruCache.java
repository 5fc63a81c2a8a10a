/*
 * Backs BitmapCache with an LruCache whose capacity is counted in bitmap bytes, so least recently
 * used entries are evicted once their total pixel memory exceeds the given size. get, put,
 * removeBitmap and clear are synchronized on this object. trimMemory shrinks the cache in steps
 * that depend on the Android memory-pressure level.
 */
package com.lanvenix.http.cache;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.os.Build;
import android.support.v4.util.LruCache;

class BitmapLruCache extends BitmapCache {

  private final LruCache<String, BitmapWrapper> lruCache;

  BitmapLruCache(int size) {
    lruCache = new LruCache<String, BitmapWrapper>(size) {
      @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
      @Override
      protected int sizeOf(String key, BitmapWrapper value) {
        // getByteCount is unavailable before API 12. Row bytes times height gives the same count,
        // for example 400 × 100 = 40,000 bytes for a 100×100 ARGB_8888 bitmap.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
          return value.bitmap.getRowBytes() * value.bitmap.getHeight();
        }
        return value.bitmap.getByteCount();
      }
    };
  }

  @Override
  protected synchronized BitmapWrapper get(String key) {
    return lruCache.get(key);
  }

  @Override
  protected synchronized void put(String key, BitmapWrapper wrapper) {
    lruCache.put(key, wrapper);
  }

  @Override
  public synchronized void removeBitmap(String key) {
    lruCache.remove(key);
  }

  @Override
  public synchronized void clear() {
    lruCache.evictAll();
  }

  @Override
  public void trimMemory(int level) {
    // see Activity.onTrimMemory
    switch(level) {
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
        // Keeps three quarters of the capacity: the 2 MB default of 2,097,152 bytes trims to
        // 1,572,864.
        lruCache.trimToSize(lruCache.maxSize() - lruCache.maxSize()/4);
        break;
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
      case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
        // Keeps a third of the capacity, 699,050 bytes of 2 MB after integer division.
        lruCache.trimToSize(lruCache.maxSize()/3);
        break;
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
      case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
      case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
        // Keeps half of the capacity, 1,048,576 bytes of 2 MB.
        lruCache.trimToSize(lruCache.maxSize()/2);
        break;
      // Any level not listed above, including TRIM_MEMORY_COMPLETE, empties the cache.
      default:
        lruCache.evictAll();
    }

  }
}
