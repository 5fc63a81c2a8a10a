/*
 * Exposes a bundled Android asset as Data, opening the asset file lazily until its bytes get
 * stored in the base class.
 */
package com.lanvenix.http.cache;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetData extends BaseData {

  private final String fileName;

  private final Context context;

  public AssetData(String fileName, Context context, String contentType, String encoding) {
    super(fileName, contentType, encoding, System.currentTimeMillis());
    this.context = context.getApplicationContext();
    this.fileName = fileName;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Once getBytes or setBytes fills bytes, the stored copy is served instead of reopening the
    // asset.
    return bytes == null && context != null ? context.getAssets().open(fileName) : super
        .getInputStream();
  }
}
