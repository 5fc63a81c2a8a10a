/*
 * Wraps an Apache HttpClient response as cacheable data. The constructor records the URL, status
 * code, all headers, a creation timestamp and the entity's content type, and the body stays in the
 * response until it is read. getInputStream uses the first source it finds in a fixed order:
 * in-memory bytes, then attached cache data, then the live entity (gunzipped when a
 * Content-Encoding header says gzip), and finally the base class.
 */
package com.lanvenix.http.cache.apache;

import android.util.Log;

import com.lanvenix.http.cache.BaseData;
import com.lanvenix.http.cache.CacheData;
import com.lanvenix.http.cache.Data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ApacheHttpData extends BaseData {

    /**
     * Taken once at construction; isCompressed scans this array, not the live response.
     */
    private final Header[] headers;
    private final HttpResponse httpResponse;
    /**
     * Set only through setCachedData and only to a CacheData instance; when present it is read
     * before the live entity in getInputStream.
     */
    private Data cachedData;

    public ApacheHttpData(String url, HttpResponse httpResponse, String defaultEncoding) {
        super(defaultEncoding);

        final HttpEntity entity = httpResponse.getEntity();
        this.timestamp = System.currentTimeMillis();
        this.headers = httpResponse.getAllHeaders();
        this.url = url;
        this.statusCode = httpResponse.getStatusLine().getStatusCode();
        this.httpResponse = httpResponse;

        final Header contentType = entity.getContentType();
        // A missing Content-Type header passes null to decodeContentType instead of failing on
        // getValue.
        decodeContentType(contentType != null ? contentType.getValue() : null);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        } else if (cachedData != null) {
            return cachedData.getInputStream();
        } else if (httpResponse != null) {
            final InputStream in = httpResponse.getEntity().getContent();
            return isCompressed() ? new GZIPInputStream(in) : in;
        } else {
            return super.getInputStream();
        }
    }

    public Header[] getHeaders() {
        return headers;
    }

    public void setCachedData(Data data) {
        // Anything that is not a CacheData, including null, is ignored, so this call cannot clear
        // a cached source set earlier.
        if (data instanceof CacheData) {
            this.cachedData = data;
        }
    }

    public void consumeContent() {
        if (httpResponse != null) {
            try {
                httpResponse.getEntity().consumeContent();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed to consume content", e);
            }
        }
    }

    public boolean isCompressed() {
        for (Header header : headers) {
            // Both name and value are compared ignoring case, and the value must be exactly gzip
            // to count.
            if ("Content-Encoding".equalsIgnoreCase(header.getName()) &&
                "gzip".equalsIgnoreCase(header.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ApacheHttpData [headers=");
        builder.append(Arrays.toString(headers));
        builder.append(", ");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

}
