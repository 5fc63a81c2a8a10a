/*
 * Exercises the shared BitmapCache: expiry of entries, pinning through the response Cache, how
 * much trimMemory keeps at each level, and that the size can no longer change once the singleton
 * exists. Every test starts by emptying the cache, since all of them use the same instance.
 */
package com.lanvenix.http.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

  /** A quarter of a megabyte: eight of them fill the default cache of two megabytes. */
  private static final Bitmap EIGHTH = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);

  private final BitmapCache cache = BitmapCache.getSingleton();

  @Before
  public void empty() {
    cache.clear();
  }

  @Test
  public void putGetExpireAndRemove() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    // The entry with no lifetime is still returned after the 20 ms sleep, while a lifetime of 1 ms
    // has lapsed by then and 0 expires at once.
    cache.putBitmap("day", bitmap);
    cache.putBitmap("short", bitmap, 1);
    cache.putBitmap("never", bitmap, 0);
    Thread.sleep(20);

    assertSame(bitmap, cache.getBitmap("day"));
    assertNull(cache.getBitmap("short"));
    assertNull(cache.getBitmap("never"));
    cache.removeBitmap("day");
    assertNull(cache.getBitmap("day"));
  }

  @Test
  public void pinningThroughTheResponseCacheKeepsABitmap() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    cache.putBitmap("http://pinned", bitmap, 1);
    Cache responseCache = new Cache(RuntimeEnvironment.getApplication());
    try {
      // Pinning the url in the response Cache moves the bitmap's expiry, so it outlives its 1 ms
      // lifetime until it is unpinned.
      responseCache.pinUrl("http://pinned", "pin");
      Thread.sleep(20);
      assertSame(bitmap, cache.getBitmap("http://pinned"));
      responseCache.unpinUrl("http://pinned", "pin");
      assertNull(cache.getBitmap("http://pinned"));
    } finally {
      responseCache.close();
    }
  }

  private int survivorsOfTrim(int level) {
    cache.clear();
    for (int i = 0; i < 8; i++) {
      cache.putBitmap("b" + i, EIGHTH);
    }
    cache.trimMemory(level);
    int survivors = 0;
    // Counts from the newest entry down and stops at the first gap, so the result is how many of
    // the most recently added bitmaps survived.
    for (int i = 7; i >= 0; i--) {
      if (cache.getBitmap("b" + i) == null) {
        break;
      }
      survivors++;
    }
    return survivors;
  }

  @Test
  public void trimMemoryKeepsTheNewestShareForEachLevel() {
    // With eight quarter-megabyte bitmaps filling the cache, the levels keep three quarters, half,
    // half, a quarter and none of it.
    assertEquals(6, survivorsOfTrim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE));
    assertEquals(4, survivorsOfTrim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW));
    assertEquals(4, survivorsOfTrim(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND));
    assertEquals(2, survivorsOfTrim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL));
    assertEquals(0, survivorsOfTrim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE));
  }

  @Test
  public void theSizeIsFixedOnceTheCacheIsHandedOut() {
    // The field initialiser's getSingleton call has already handed the cache out, so changing its
    // size now throws.
    assertThrows(IllegalStateException.class, () -> BitmapCache.setCacheSize(1024));
  }
}
