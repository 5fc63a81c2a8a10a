/*
 * Wraps an HttpURLConnection response as cacheable data, recording the URL, status code, content
 * encoding, content type and a creation timestamp. getInputStream prefers in-memory bytes, then
 * attached cache data, then the connection's own stream, then the base class. It does no gzip
 * handling of its own.
 */
package com.lanvenix.http.cache.javanet;

import com.lanvenix.http.cache.BaseData;
import com.lanvenix.http.cache.CacheData;
import com.lanvenix.http.cache.Data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class JavaNetHttpData extends BaseData {

    private final HttpURLConnection urlConnection;
    private Data cachedData;

    public JavaNetHttpData(HttpURLConnection urlConnection, int statusCode, String defaultEncoding) {
        super(defaultEncoding);

        this.urlConnection = urlConnection;
        this.timestamp = System.currentTimeMillis();
        this.statusCode = statusCode;
        // With a null connection only the timestamp and status code are set, and the URL, encoding
        // and content type are left untouched.
        if (urlConnection != null) {
            this.url = urlConnection.getURL().toExternalForm();
            this.encoding = urlConnection.getContentEncoding();
            decodeContentType(urlConnection.getContentType());
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        } else if (cachedData != null) {
            return cachedData.getInputStream();
        } else if (urlConnection != null) {
            return urlConnection.getInputStream();
        } else {
            return super.getInputStream();
        }
    }

    public void setCachedData(Data data) {
        if (data instanceof CacheData) {
            this.cachedData = data;
        }
    }

}
