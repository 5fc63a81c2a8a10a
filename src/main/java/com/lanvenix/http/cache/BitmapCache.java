package com.lanvenix.http.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmaps with timeouts. A bitmap will stay in memory until either the client
 * removes it with removeBitmap, <br/>
 * or until it times out, or falls out of the lru cache (if this implementation) <br/>
 * or until the application decides to discard all the bitmaps in the cache by
 * calling trimMemory or clear. <br/>
 * 
 * Bitmaps stay in the cache for a day by default, but this can be changed by
 * calling the putBitmap overload that supports passing an explicit expiration time
 *
 */
public abstract class BitmapCache {

  private static final long ONE_DAY = 24 * 60 * 60 * 1000;

  /**
   * The default is 1024 * 1024 * 2 = 2,097,152 bytes, measured by BitmapLruCache.sizeOf.
   */
  private static int cacheSize = 1024 * 1024 * 2;

  private static BitmapCache cache = createCache();

  private static boolean isActive = false;

  /**
   * Get the cache singleton. Future calls to setCacheSize will throw
   * IllegalStateExceptions
   * 
   * @return the Bitmapcache singleton
   */
  public static BitmapCache getSingleton() {
    // Once handed out, the size is frozen, so no holder keeps an instance that setCacheSize has
    // since replaced.
    isActive = true;
    return cache;
  }

  /**
   * Sets the size (in bytes) of the cache and recreates it. Default is 2mb.
   * 
   * @param newSize the new cache size in bytes
   * @throws IllegalStateException if the singleton has already been handed out
   */
  public static void setCacheSize(int newSize) {
    if (isActive) {
      throw new IllegalStateException("Cache singleton already active");
    }
    cacheSize = newSize;
    cache = createCache();
  }

  /**
   * Sets the cache size to 1/8th of the application's memory quota.
   * 
   * @param context the application context
   */
  public static void setCacheSizeBasedMemoryClass(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    int memorySize = activityManager.getMemoryClass();
    // Example: a memory class of 64 gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes. Like
    // setCacheSize, this must run before getSingleton.
    setCacheSize(1024 * 1024 * memorySize / 8);
  }

  /**
   * Get the bitmap for the given key. Must return the bitmap if between the creation time and the expiration time for the
   * bitmap
   * 
   * @return a bitmap or null if it doesn't exist or has expired
   */
  public Bitmap getBitmap(String key) {
    BitmapWrapper wrapper = get(key);
    if (wrapper != null) {
      // An expired entry is removed on read. An expiration equal to now still counts as valid.
      if (wrapper.expirationTime >= System.currentTimeMillis()) {
        return wrapper.bitmap;
      }
      else {
        removeBitmap(key);
      }
    }
    return null;
  }

  /**
   * Puts the given bitmap into the cache. If a bitmap with the key already exists in the cache, it will be overwritten
   * 
   * @param key the bitmap key
   * @param bitmap the bitmap
   */
  public void putBitmap(String key, Bitmap bitmap) {
    putBitmap(key, bitmap, ONE_DAY);
  }

  /**
   * Puts the given bitmap into the cache. If a bitmap with the key already exists in the cache, it will be overwritten
   * 
   * @param key the bitmap key
   * @param bitmap the bitmap
   * @param expiration the expiration time
   */
  public void putBitmap(String key, Bitmap bitmap, long expiration) {
    // Null keys, null bitmaps and expirations of zero or less are ignored without error.
    if (key != null && bitmap != null && expiration > 0) {
      put(key, new BitmapWrapper(bitmap, System.currentTimeMillis() + expiration));
    }
  }

  /**
   * Sets an existing entry to expire one day from now. It does nothing if the entry is absent or
   * the LRU has already evicted it.
   */
  void pinBitmap(String key) {
    BitmapWrapper wrapper = get(key);
    if (wrapper != null) {
      wrapper.expirationTime = System.currentTimeMillis() + ONE_DAY;
    }
  }

  /**
   * Removes the entry outright instead of restoring its earlier expiration.
   */
  void unpinBitmap(String key) {
    removeBitmap(key);
  }

  protected abstract BitmapWrapper get(String key);

  protected abstract void put(String key, BitmapWrapper wrapper);

  /**
   * Removes a bitmap from the cache
   * 
   * @param key the bitmap key
   */
  public abstract void removeBitmap(String key);

  /**
   * Implements onTrimMemory. This will usually be called from the Application.
   * 
   * @param level one of the levels described in onTrimMemory
   */
  public abstract void trimMemory(int level);

  /**
   * Clears the cache. Probably only useful during testing
   */
  public abstract void clear();

  private static BitmapCache createCache() {
    return new BitmapLruCache(cacheSize);
  }
}
