package com.lanvenix.http.cache;

import android.content.Context;
import android.database.Cursor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A handle onto a cache entry, holding the metadata of the entry and able to
 * load its cached data.
 * 
 */
public class CacheHandle {

	/**
	 * The row id associated with this handle.
	 */
	private final long rowId;

	/**
	 * The timestamp associated with this response.
	 */
	private final long timestamp;

	/**
	 * The content type associated with this handle.
	 */
	private final String contentType;

	/**
	 * The encoding associated with this handle.
	 */
	private final String encoding;

	/**
	 * The expiration time associated with this handle.
	 */
	private long expires;

	/**
	 * The url associated with this handle.
	 */
	private final String url;

	/**
	 * True if the cache data is compressed.
	 */
	private final boolean isCompressed;

	/**
	 * The context that owned the cache that is being queried.
	 */
	private final Context context;

	/**
	 * Constructs a cache handle object.
	 * 
	 * @param cursor
	 *            the cursor to which the handle is pointing
	 * @param url
	 *            the url associated with the handle
	 * @param context
	 *            the context that owns the cache for this handle.
	 */
	CacheHandle(Cursor cursor, String url, Context context) {
		// Column order must match the projection in Cache.getHandleForUrl: id, timestamp,
		// content_type, encoding, expires, compressed.
		rowId = cursor.getLong(0);
		timestamp = cursor.getLong(1);
		contentType = cursor.getString(2);
		encoding = cursor.getString(3);
		expires = cursor.getLong(4);
		isCompressed = cursor.getInt(5) != 0;
		// An expiry of 0 is read as never expiring; the purge query likewise skips rows with 0.
		if (expires == 0) {
			expires = Long.MAX_VALUE;
		}
		this.url = url;
		this.context = context;
	}

	/**
	 * Loads data from a cache handle.
	 * 
	 * @return the data associated with the handle
	 */
	Data loadData() {
		// Returns null when the row exists but its file is gone. The name rowId + ".cache" must
		// match the one Cache writes.
		if (isPresent()) {
			return new CacheData(url, context, rowId + ".cache", contentType, encoding, timestamp, expires,
					isCompressed);
		}
		return null;
	}

	/**
	 * Tests for cache data presence. If the data corresponding to the row id of
	 * this handle is not present, the cache can be considered to be "corrupt".
	 * 
	 * @return true if the data file associated with this cache handle exists.
	 */
	boolean isPresent() {
		// Existence is tested by opening and closing the file. Row ids of 0 or less never count as
		// present.
		if (rowId > 0) {
			FileInputStream in = null;
			try {
				in = context.openFileInput(rowId + ".cache");
				return true;
			} catch (FileNotFoundException e) {
				return false;
			} finally {
				DataUtils.closeStream(in);
			}
		}
		return false;
	}

	/**
	 * Tests for data expiration.
	 * 
	 * @return true if the data is expired.
	 */
	boolean isExpired() {
		// An expiry equal to the current time is not yet expired.
		return expires < System.currentTimeMillis();
	}

	/**
	 * Gets the row id for this cache handle.
	 * 
	 * @return the row id of this handle in the database
	 */
	public long getRowId() {
		return rowId;
	}

	/**
	 * True if the underlying cache data is GZIP compressed.
	 * 
	 * @return true if the data is compressed.
	 */
	public boolean isCompressed() {
		return isCompressed;
	}
}
