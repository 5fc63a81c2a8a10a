/*
 * Decodes response data into a Bitmap through BitmapFactory, optionally with a padding rect and
 * decode options fixed at construction. The shared instance uses neither.
 */
package com.lanvenix.http.converter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.DataUtils;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapConverter implements IDataConverter<Bitmap> {
    public static final BitmapConverter instance = new BitmapConverter();

    private final Rect rect;
    private final BitmapFactory.Options options;

    public BitmapConverter() {
        this(null, null);
    }

    public BitmapConverter(Rect rect, BitmapFactory.Options options) {
        this.rect = rect;
        this.options = options;
    }

    @Override
    public Bitmap convert(Data data) throws Exception {
        InputStream in = null;
        try {
            in = data.getInputStream();
            final Bitmap bitmap = BitmapFactory.decodeStream(in, rect, options);
            // A null result is normally a decode failure. With inJustDecodeBounds set,
            // BitmapFactory returns null by design after filling the size fields of the options,
            // so null is passed back.
            if (bitmap == null && (options == null || !options.inJustDecodeBounds)) {
                throw new IOException("Unable to decode bitmap from input stream.");
            }
            return bitmap;
        } finally {
            DataUtils.closeStream(in);
        }
    }

}
