package com.lanvenix.http.cache;

import android.graphics.Bitmap;

/**
 * A bitmap in the {@link BitmapCache} and the time, in milliseconds since 1970, after which it is
 * no longer returned. Pinning moves that time.
 */
class BitmapWrapper {

  final Bitmap bitmap;

  long expirationTime;

  BitmapWrapper(Bitmap bitmap, long expirationTime) {
    this.bitmap = bitmap;
    this.expirationTime = expirationTime;
  }
}
