package com.lanvenix.http.cache;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Manages access to cached responses from a {@link Cache}.
 * 
 */
public class CacheData extends BaseData {

	/**
	 * 30 hours in milliseconds
	 */
	private final long THIRTY_HOURS = 108000000L;
	
	/**
	 * The file name where the HTTP response is stored in cache.
	 */
	private final String fileName;

	/**
	 * The context used to open the cached file; null for data constructed
	 * from a string.
	 */
	private final Context context;

	/**
	 * The expiration time for this object.
	 */
	private final long expires;

	/**
	 * True if the data in the cache is GZIP compressed.
	 */
	private final boolean isCompressed;

	/**
	 * Constructs a CacheData object. Used for retrieving cached responses.
	 * 
	 * @param url
	 *            The URL for this cache object.
	 * @param context
	 *            The context that owns the cache for this object
	 * @param fileName
	 *            the file containing the cached data
	 * @param contentType
	 *            the content type for the data
	 * @param encoding
	 *            the encoding associated with the data
	 * @param timestamp
	 *            the timestamp associated with the data
	 * @param expires
	 *            the expiration time for the data
	 * @param isCompressed
	 *            if true, assumes the data is compressed using gzip.
	 */
	public CacheData(String url, Context context, String fileName, String contentType, String encoding, long timestamp,
			long expires, boolean isCompressed) {
		super(url, contentType, encoding, timestamp);
		this.fileName = fileName;
		// Keeps the application context so a long-lived CacheData does not retain a shorter-lived
		// one.
		this.context = context.getApplicationContext();
		this.expires = expires;
		this.isCompressed = isCompressed;
	}

	/**
	 * Constructs a CacheData object. Used for initializing existing local data.
	 * 
	 * @param url
	 *            The URL for this cache object.
	 * @param data
	 *            the data to set in the cache.
	 */
	public CacheData(String url, String data) {
		super(url, data);
		fileName = null;
		context = null;
		// With expires 0, getMinimumExpirationInterval returns the 30-hour fallback.
		expires = 0;
		isCompressed = false;
	}

	public InputStream getInputStream() throws IOException {
		// The cached file is read only while bytes is null. Each call opens a new stream that the
		// caller must close. Compressed files are unwrapped with gzip, as Cache wrote them.
		if (bytes == null && context != null) {
			InputStream in = context.openFileInput(fileName);
			if (isCompressed) {
				return new GZIPInputStream(in);
			}
			return in;
		}
		return super.getInputStream();
	}

	public long getExpirationTime() {
		return expires;
	}
	
	public long getMinimumExpirationInterval() {
		final long expirationTime =  expires - System.currentTimeMillis();
		
		// An already expired entry gets 108,000,000 ms (30 hours) instead of a negative interval.
		// An entry expiring in 5,000 ms returns 5,000.
		return expirationTime >= 0 ? expirationTime : THIRTY_HOURS;
	}

	@Override
	public boolean isFromCache() {
		return true;
	}
}
