package com.lanvenix.http.cache;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.lanvenix.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPOutputStream;

/**
 * A simple Http cache and URL locking mechanism.
 * 
 * Cache size is not managed automatically; expired entries without locks are
 * purged in the background.
 * 
 */
public class Cache {
	/**
	 * Thread that purges expired cache data from cache.
	 */
	private static Thread purgeThread = null;

	/**
	 * The DB helper;
	 */
	private CacheDBHelper helper;

	/**
	 * The context to which the helper should be bound.
	 */
	private final Context context;

	/**
	 * The log tag used by this class.
	 */
	private static final String LOG_TAG = "Cache";

	/**
	 * Read write lock used for synchronized access to caching subsystem.
	 */
	private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	/**
	 * Default expiration interval for data unless otherwise specified.
	 */
	private static final long DEFAULT_EXPIRATION_INTERVAL = 1000L * 60L * 60L * 24L;

	/**
	 * The number of rows to delete per purge iteration.
	 */
	private static final String ROWS_PER_PURGE_ITERATION = "20";

	/**
	 * Creates a connection to the cache contained in the context passed in.
	 * 
	 * @param context
	 *            the context holding the cache
	 */
	public Cache(Context context) {
		super();
		this.context = context;
		// Each Cache takes one reference on the shared helper, so every instance must be closed
		// once to let the database close.
		helper = CacheDBHelper.getInstance(context);
	}

	@Override
	protected void finalize() throws Throwable {
		// Backstop for instances that were never closed. close() nulls the helper, so an explicit
		// close followed by finalization releases only one reference.
		close();
		super.finalize();
	}

	/**
	 * Closes the cache. Make sure that all classes that request a handle to the
	 * cache make sure to close when done.
	 */
	public void close() {
		// A second call does nothing. After close no other method may be called, since they all
		// use the helper.
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	/**
	 * Prints the cache to the log using the info log level.
	 */
	void printContents() {
		StringBuilder sb = new StringBuilder();
		Cursor rs = null;
		SQLiteDatabase database = null;
		try {
			// DB_NAME is also the table name, so this reads the "cache" table.
			database = helper.getReadableDatabase();
			rs = database.query(CacheDBHelper.DB_NAME, new String[] { "id", "url", "timestamp", "content_type",
					"encoding", "expires", "size", "compressed" }, null, null, null, null, null);
			if (rs.moveToFirst()) {
				do {
					sb.append("\t{");
					sb.append("\t\tid: " + rs.getLong(0) + "\n");
					sb.append("\t\turl: " + rs.getString(1) + "\n");
					sb.append("\t\ttimestamp: " + rs.getLong(2) + "\n");
					sb.append("\t\tcontent_type: " + rs.getString(3) + "\n");
					sb.append("\t\tencoding: " + rs.getString(4) + "\n");
					sb.append("\t\texpires: " + rs.getLong(5) + "\n");
					sb.append("\t\tsize: " + rs.getLong(6) + "\n");
					sb.append("\t\tcompressed: " + (rs.getInt(7) != 0) + "\n");
					sb.append("\t}\n");
				} while (rs.moveToNext());
			}
		} catch (SQLException t) {
			Log.e(LOG_TAG, "Got a throwable while dumping cache", t);
			return;
		} finally {
			if (rs != null) {
				rs.close();
			}
			rs = null;
		}
		// database is non-null here: a failure in the first query returns from the catch above.
		try {
			rs = database.query("locks", new String[] { "url", "lock_id" }, null, null, null, null, null);
			if (rs.moveToFirst()) {
				do {
					sb.append("\t{");
					sb.append("\t\turl: " + rs.getString(0) + "\n");
					sb.append("\t\tlock_id: " + rs.getString(1) + "\n");
					sb.append("\t}\n");
				} while (rs.moveToNext());
			}
		} catch (SQLException t) {
			Log.e(LOG_TAG, "Got a throwable while dumping cache", t);
			return;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		// Both tables feed one builder, so "Cache is empty" is logged only when neither has rows.
		if (sb.length() > 0) {
			Log.i(LOG_TAG, sb.toString());
		} else {
			Log.i(LOG_TAG, "Cache is empty");
		}
	}

	/**
	 * Gets the row id for a url.
	 * 
	 * @param url
	 *            the url to lookup in the cache
	 * @param includeExpired
	 *            if set to true, the cache can be out of date and the id will
	 *            still be returned, otherwise only currently valid (not
	 *            expired) cache items will match.
	 * @return the row id, or 0 if the url is not in the cache
	 */
	private long getRowIdForUrl(String url, boolean includeExpired) {
		Cursor rs = null;
		long rowId = 0;
		try {
			SQLiteDatabase database = helper.getReadableDatabase();
			rs = database.query(CacheDBHelper.DB_NAME, new String[] { "id", "expires" }, "url = ?",
					new String[] { url }, null, null, null);
			// The unique index on url allows at most one row. SQLite assigns ids from 1, so 0 is
			// free to mean "not found or expired".
			if (rs.getCount() > 0) {
				rs.moveToFirst();
				long expires = rs.getLong(1);
				// An entry whose expiry equals the current time still counts as valid, matching
				// CacheHandle.isExpired.
				if (includeExpired || expires >= System.currentTimeMillis()) {
					rowId = rs.getLong(0);
				}
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error", e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return rowId;
	}

	/**
	 * Locks the cached data file for reading. This makes sure the file won't get
	 * written to or purged until the file is unlocked.
	 */
	public static void lockFilesForReading() {
		// The lock is static, so it is shared by every Cache instance in the process. It is
		// reentrant, so each lock call needs its own unlock.
		readWriteLock.readLock().lock();
	}

	/**
	 * Release the claim on reading the files in the file system. If this thread
	 * holds the lock for files, it is unlocked.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void unlockFilesForReading() {
		// getReadHoldCount exists only from API 9. The short-circuit keeps it from being called on
		// older releases, where the unlock is attempted blindly. On newer releases an unlock by a
		// thread holding no read lock is skipped.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO || readWriteLock.getReadHoldCount() > 0) {
			try {
				readWriteLock.readLock().unlock();
			} catch (IllegalMonitorStateException e) {
				/*
				 * On API level 8 and below the hold count cannot be checked, so
				 * a failed unlock is only logged.
				 */
				Log.w(LOG_TAG, "Unexpected error unlocking readlock.", e);
			}
		}
	}

	/**
	 * Locks the cached data file for writing. This makes sure the file won't
	 * get written to or purged until the file is unlocked.
	 */
	public static void lockFilesForWriting() {
		readWriteLock.writeLock().lock();
	}

	/**
	 * Release the claim on writing to the files in the file system. If this
	 * thread holds the lock for files, it is unlocked.
	 */
	public static void unlockFilesForWriting() {
		// Unlocking only when this thread holds the write lock lets finally blocks call this even
		// when an exception came before lockFilesForWriting.
		if (readWriteLock.getWriteHoldCount() > 0) {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Adds data to the cache for a given url, compressing the stored data.
	 * 
	 * @param data
	 *            the data
	 * @param url
	 *            the main url to associate the data with
	 * @param expirationInterval
	 *            the expiration interval for the new cache entry
	 */
	public void cacheDataForUrl(Data data, String url, long expirationInterval) {
		cacheDataForUrl(data, url, expirationInterval, true);
	}

	/**
	 * Adds data to the cache for a given url.
	 * 
	 * @param data
	 *            the data
	 * @param url
	 *            the main url to associate the data with
	 * @param expirationInterval
	 *            the expiration interval for the new cache entry in
	 *            milliseconds. A value of 0 uses
	 *            {@link #DEFAULT_EXPIRATION_INTERVAL}. Values less than 0 are
	 *            treated as never expiring and are set to
	 *            {@link Long#MAX_VALUE}.
	 * @param compressCache
	 *            if true, the data is stored GZIP compressed
	 */
	public void cacheDataForUrl(Data data, String url, long expirationInterval, boolean compressCache) {
		/*
		 * Determine expiration time.
		 */
		long expires = Long.MAX_VALUE;
		if (expirationInterval == 0L) {
			// Zero selects the default: 1000 * 60 * 60 * 24 = 86,400,000 ms, so an entry cached
			// now expires 24 hours later. Negative intervals keep Long.MAX_VALUE.
			expires = System.currentTimeMillis() + DEFAULT_EXPIRATION_INTERVAL;
		} else if (expirationInterval > 0L) {
			expires = System.currentTimeMillis() + expirationInterval;
		}

		ContentValues cv = new ContentValues();
		cv.put("url", url);
		// size is NOT NULL, so a 0 placeholder goes in with the row and is replaced once the file
		// has been written.
		cv.put("size", 0L);
		cv.put("expires", expires);
		cv.put("timestamp", data.getTimestamp());
		cv.put("encoding", data.getEncoding());
		cv.put("content_type", data.getContentType());
		cv.put("compressed", compressCache ? 1 : 0);

		SQLiteDatabase database = null;
		long rowId = 0;
		try {
			database = helper.getWritableDatabase();
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unable to get writable database", e);
			return;
		}
		try {
			rowId = database.insertOrThrow(CacheDBHelper.DB_NAME, null, cv);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Inserted row " + rowId);
			}
		} catch (SQLException e) {
			// A constraint failure means the unique url index already has a row for this url. It
			// is updated in place, so its id, and so its file name, stay the same and the new
			// write replaces the old file.
			if (e instanceof SQLiteConstraintException) {
				rowId = getRowIdForUrl(url, true);
				if (rowId > 0) {
					int count = database.update(CacheDBHelper.DB_NAME, cv, "id = ?", new String[] { "" + rowId });
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						Log.d(LOG_TAG, "Updated " + count + " rows");
					}
				}
			} else {
				Log.e(LOG_TAG, "Unexpected sql exception adding to cache", e);
				return;
			}
		}
		// rowId stays 0 if the update path found no row, and then no file is written.
		if (rowId > 0) {
			int count = 0;
			OutputStream out = null;
			InputStream in = null;
			try {
				// The write lock keeps purges and clears from deleting the file while it is being
				// written.
				lockFilesForWriting();
				out = context.openFileOutput(rowId + ".cache", Context.MODE_PRIVATE);
				in = data.getInputStream();
				if (compressCache) {
					// Wrapping reassigns out, so closing out below finishes the gzip stream before
					// closing the file. CacheData reads it back through GZIPInputStream when the
					// compressed column is 1.
					out = new GZIPOutputStream(out);
				}
				count = DataUtils.copyBytes(in, out);
			} catch (IOException e) {
				// Also covers a FileNotFoundException from opening the file.
				Log.e(LOG_TAG, "Unable to write binary data", e);
				context.deleteFile(rowId + ".cache");
				database.delete(CacheDBHelper.DB_NAME, "id = ?", new String[] { "" + rowId });
			} finally {
				DataUtils.closeStream(in);
				DataUtils.closeStream(out);
				unlockFilesForWriting();
			}
			// After an IO failure the partly written file and its row are already removed, so they
			// are never served and this update changes nothing.
			cv.clear();
			cv.put("size", count);
			database.update(CacheDBHelper.DB_NAME, cv, "id = ?", new String[] { "" + rowId });
		}
		// Starts the background purge thread on first use; later calls do nothing.
		purgeCache();
	}

	/**
	 * Removes any cached url and data, then removes any locks associated with
	 * the url.
	 * 
	 * @param url
	 *            The url to lookup in the cache
	 */
	public void clearCacheForUrl(String url) {
		BitmapCache.getSingleton().removeBitmap(url);
		SQLiteDatabase database;
		long rowId = 0;
		try {
			database = helper.getWritableDatabase();
			// Locks are removed before the row so the url is no longer pinned once its entry is
			// gone.
			int count = database.delete("locks", "url = ?", new String[] { url });
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + count + " locks");
			}
			rowId = getRowIdForUrl(url, true);
			if (rowId > 0) {
				lockFilesForWriting();
				// The file and its row are removed under the write lock, so readers that hold the
				// read lock do not see the file vanish.
				context.deleteFile(rowId + ".cache");
				count = database.delete(CacheDBHelper.DB_NAME, "id = ?", new String[] { "" + rowId });
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Deleted " + count + " rows");
				}
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error clearing cache", e);
		} finally {
			unlockFilesForWriting();
		}
	}

	/**
	 * Removes the cached url, its data and its locks if the timestamp of the
	 * cached entry is older than the given timestamp.
	 * 
	 * @param url
	 *            The url to lookup in the cache
	 * @param timestamp
	 *            the timestamp before which, the cache should be cleared.
	 */
	void clearCacheForUrlIfOlderThan(String url, long timestamp) {
		SQLiteDatabase database;
		long rowId = 0;
		Cursor rs = null;
		try {
			database = helper.getWritableDatabase();
			// The timestamp is bound as text; the INTEGER affinity of the column makes SQLite
			// compare it as a number. Equal timestamps do not match, so an entry with exactly that
			// timestamp is kept.
			rs = database
					.query(CacheDBHelper.DB_NAME, new String[] { "id" }, "url = ? AND timestamp < ?",
							new String[] { url, "" + timestamp }, null, null, null);
			if (rs.getCount() > 0) {
				rs.moveToFirst();
				rowId = rs.getLong(0);
			}
			// Nothing is removed, not even the bitmap or the locks, unless an older row exists.
			if (rowId > 0) {
				BitmapCache.getSingleton().removeBitmap(url);
				int count = database.delete("locks", "url = ?", new String[] { url });
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Removed " + count + " locks");
				}
				lockFilesForWriting();
				context.deleteFile(rowId + ".cache");
				count = database.delete(CacheDBHelper.DB_NAME, "id = ?", new String[] { "" + rowId });
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Deleted " + count + " rows");
				}
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error clearing cache", e);
		} finally {
			unlockFilesForWriting();
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Gets the cached data for a URL, allowing expired data to be returned
	 * while there is no connection.
	 * 
	 * @param url
	 *            The url to lookup in the cache
	 * @return the data associated with the url
	 */
	public Data getDataForUrl(String url) {
		return getDataForUrl(url, true);
	}

	/**
	 * Gets the cached data for a URL. First checks if the url is present, then
	 * loads that cache entry and returns a CacheData object.
	 * 
	 * @param url
	 *            the url to find in the cache
	 * @param allowStaleReturnData
	 *            if set to true, returns expired data as long as there is no
	 *            connection. If set to false, returns null if the data is
	 *            present, but expired. Pinned urls always return their data.
	 * @return the data associated with the url, otherwise null if there is data
	 *         but it's expired.
	 */
	public Data getDataForUrl(String url, boolean allowStaleReturnData) {
		CacheHandle handle = getHandleForUrl(url);
		if (handle == null) {
			return null;
		}
		// Expired data is still returned when offline with stale data allowed, or when the url has
		// any lock. loadData returns null if the file is missing even though the row exists.
		if (!handle.isExpired() || (!HttpUtil.isConnected(context) && allowStaleReturnData) || isUrlPinned(url)) {
			return handle.loadData();
		}
		return null;
	}

	/**
	 * Loads a url handle from the cache. Use this method if you want to copy
	 * the cache, but not yet access the cached data.
	 * 
	 * @param url
	 *            the URL to lookup in the cache
	 * @return a CacheHandle which contains various bits of metadata on the data
	 *         stored in the cache
	 */
	public CacheHandle getHandleForUrl(String url) {
		Cursor rs = null;
		CacheHandle handle = null;
		try {
			SQLiteDatabase database = helper.getReadableDatabase();
			rs = database.query(CacheDBHelper.DB_NAME, new String[] { "id", "timestamp", "content_type", "encoding",
					"expires", "compressed" }, "url = ?", new String[] { url }, null, null, null);
			// Only the first row is used; the unique url index allows no more.
			if (rs.getCount() > 0 && rs.moveToFirst()) {
				handle = new CacheHandle(rs, url, context);
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql fetching cache handle", e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return handle;
	}

	/**
	 * Returns true if a currently valid (not expired) URL is also present in
	 * the cache.
	 * 
	 * @param url
	 *            the url to lookup in the cache
	 * @return true if url is both cached and not expired
	 */
	public boolean isUrlCached(String url) {
		CacheHandle handle = getHandleForUrl(url);
		// isPresent is checked last because it opens the data file.
		return handle != null && !handle.isExpired() && handle.isPresent();
	}

	/**
	 * Returns true if the cache contains an entry for the url, whether expired
	 * or not.
	 * 
	 * @param url
	 *            the url to lookup in the cache
	 * @return true if the url has an entry in the cache.
	 */
	boolean containsCacheForUrl(String url) {
		return getHandleForUrl(url) != null;
	}

	/**
	 * Checks if a url has any lock id parameters associated with it.
	 * 
	 * @param url
	 *            the url to check
	 * @return true if any locks are associated with the url.
	 */
	public boolean isUrlPinned(String url) {
		SQLiteDatabase database;
		Cursor rs = null;
		try {
			database = helper.getWritableDatabase();
			rs = database.query("locks", new String[] { "url" }, "url = ?", new String[] { url }, null, null, null);
			// Any lock row, under any pin id, counts as pinned. An SQL error reports false.
			return rs.moveToFirst();
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error unlocking URL", e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return false;
	}

	/**
	 * Locks the cache entry associated with the url until unpinUrl or
	 * unpinAllUrls is called.
	 * 
	 * @param url
	 *            the url to lock
	 * @param pinId
	 *            the locking token associated with this lock. When removing a
	 *            lock with unpinUrl, the pinId passed in here needs to match to
	 *            properly remove the lock.
	 */
	public void pinUrl(String url, String pinId) {
		if (url == null || pinId == null) {
			throw new IllegalArgumentException("url and/or pinId is null");
		}
		BitmapCache.getSingleton().pinBitmap(url);
		SQLiteDatabase database;
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("lock_id", pinId);
		try {
			database = helper.getWritableDatabase();
			// (url, lock_id) is the primary key. Pinning the same pair twice fails on the
			// constraint and is ignored below, while different pin ids on one url add separate
			// rows. The url need not be cached to be pinned.
			database.insertOrThrow("locks", null, cv);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Inserted lock [" + url + ", " + pinId + "]");
			}
		} catch (SQLException e) {
			if (e instanceof SQLiteConstraintException) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Duplicate lock [" + url + ", " + pinId + "]");
				}
			} else {
				Log.e(LOG_TAG, "Unable to insert lock [" + url + ", " + pinId + "]");
			}
		}
	}

	/**
	 * Removes a lock from a url and marks the cached data for the url as
	 * expired.
	 * 
	 * @param url
	 *            the url to unlock
	 * @param pinId
	 *            the lock id this lock request is using
	 */
	public void unpinUrl(String url, String pinId) {
		if (url == null || pinId == null) {
			throw new IllegalArgumentException("url and/or pinId is null");
		}
		BitmapCache.getSingleton().unpinBitmap(url);
		SQLiteDatabase database;
		try {
			database = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// An expiry of 1 ms lies in the past, so the entry counts as expired and, since
			// expires > 0, becomes a purge candidate once no lock remains. It is set even if other
			// pin ids still hold the url.
			values.put("expires", 1L);
			int count = database.update("cache", values, "url = ?", new String[] { url });
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Updated " + count + " expire time for [" + url + "]");
			}
			count = database.delete("locks", "url = ? AND lock_id = ?", new String[] { url, pinId });
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + count + " locks for [" + url + ", " + pinId + "]");
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error unlocking URL", e);
		}
	}

	/**
	 * Removes an entire lock Id from the cache and marks the urls that had it
	 * as expired.
	 * 
	 * @param pinId
	 *            the lock id
	 */
	public void unpinAllUrls(String pinId) {
		if (pinId == null) {
			throw new IllegalArgumentException("pinId is null");
		}
		// The whole bitmap cache is cleared, not only the bitmaps for urls under this pin id.
		BitmapCache.getSingleton().clear();
		SQLiteDatabase database;
		try {
			database = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("expires", 1L);
			String whereClause = "EXISTS (SELECT 1 FROM locks WHERE locks.url = cache.url AND locks.lock_id = ?)";
			String[] whereArgs = new String[] { pinId };
			// Must run before the delete below, since the EXISTS subquery finds the urls through
			// the lock rows that the delete removes.
			int count = database.update("cache", values, whereClause, whereArgs);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Updated " + count + " pinned urls for [" + pinId + "]");
			}
			count = database.delete("locks", "lock_id = ?", whereArgs);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + count + " locks for [" + pinId + "]");
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error unlocking URL", e);
		}
	}

	/**
	 * Clears the cache. This removes all locks, cached urls, and cached
	 * responses.
	 */
	public void clearCache() {
		BitmapCache.getSingleton().clear();
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			int count = database.delete("locks", null, null);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + count + " locks");
			}
			count = database.delete(CacheDBHelper.DB_NAME, null, null);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + count + " cached urls");
			}
			count = 0;
			lockFilesForWriting();
			// Every file ending in ".cache" in the app's private files directory is removed,
			// including files with no row.
			String[] files = context.fileList();
			for (int i = files.length - 1; i >= 0; i--) {
				String f = files[i];
				if (f.endsWith(".cache")) {
					context.deleteFile(f);
					count += 1;
				}
			}
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + count + " cached responses");
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error clearing the cache", e);
		} finally {
			unlockFilesForWriting();
		}
	}

	/**
	 * Purges cache. Starts the purge thread if it is not already started.
	 */
	public void purgeCache() {
		// Unsynchronized fast path; createPurgeThread repeats the check under the class lock. The
		// thread never ends, so purgeThread stays set for the life of the process.
		if (purgeThread == null) {
			createPurgeThread(context);
		}
	}

	/**
	 * Creates a purge thread. This makes sure that only a single purge thread
	 * runs.
	 * 
	 * @param context
	 *            the context
	 */
	private static synchronized void createPurgeThread(Context context) {
		if (purgeThread == null) {
			purgeThread = new Thread(new PurgeRunnable(context), "PurgeCacheThread");
			// A daemon thread does not keep the VM from exiting.
			purgeThread.setDaemon(true);
			purgeThread.start();
		}
	}

	/**
	 * Removes expired cache entries that do not have a lock id associated
	 * with them, at most {@link #ROWS_PER_PURGE_ITERATION} per call. If there
	 * is no connection available, it does nothing.
	 */
	protected void purgeExpiredData() {
		// Skipping purges while offline keeps expired entries available, since getDataForUrl
		// returns stale data without a connection.
		if (!HttpUtil.isConnected(context)) {
			return;
		}
		SQLiteDatabase database;
		long now = System.currentTimeMillis();
		// expires > 0 leaves rows with 0, which CacheHandle treats as never expiring, while rows
		// set to 1 by unpinning qualify. Rows whose url has any lock are skipped. At most 20 rows
		// go per pass; at about one pass a minute that is at most about 1,200 rows an hour.
		String query = "SELECT id, expires " + "FROM\t" + CacheDBHelper.DB_NAME + " " + "WHERE \t" + "expires IS NOT NULL AND "
				+ "expires > 0 AND\t" + "expires < " + now + " " + "AND NOT EXISTS (" + "\tSELECT \t1 " + "\tFROM \t"
				+ "locks " + "\tWHERE \t" + "locks.url = " + CacheDBHelper.DB_NAME + ".url) " + "LIMIT "
				+ ROWS_PER_PURGE_ITERATION;
		Cursor rs = null;
		int count = 0;
		try {
			database = helper.getWritableDatabase();
			rs = database.rawQuery(query, null);
			// Returning here leaves the write lock untaken; unlockFilesForWriting in the finally
			// sees no hold and does nothing.
			if (rs.getCount() == 0) {
				return; // We don't need to hold onto files or anything,
						// without anything to delete
			}
			lockFilesForWriting();
			rs.moveToFirst();
			do {
				long rowId = rs.getLong(0);
				long expires = rs.getLong(1);
				if (expires < now) {
					context.deleteFile(rowId + ".cache");
					database.delete(CacheDBHelper.DB_NAME, "id = ?", new String[] { "" + rowId });
					count += 1;
				}
			} while (rs.moveToNext());
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unexpected sql error purging the cache", e);
		} finally {
			unlockFilesForWriting();
			if (rs != null) {
				rs.close();
			}
			if (count > 0 && Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Purged expired cache items.");
			}
		}
	}

	/**
	 * The cache purge thread.
	 * 
	 */
	static final class PurgeRunnable implements Runnable {
		/**
		 * How long to sleep between purge events.
		 */
		private static final long sleepTime = 1000L * 60L;

		/**
		 * The context where the cache will look for the database.
		 */
		private final Context context;

		/**
		 * Constructs a purge runnable.
		 * 
		 * @param context
		 *            the context from where the cache can be found.
		 */
		public PurgeRunnable(Context context) {
			// Stored as the application context because the thread outlives whatever component
			// started it.
			this.context = context.getApplicationContext();
		}

		@Override
		public void run() {
			while (true) {
				Cache cache = null;
				try {
					// A fresh Cache per pass holds a helper reference only during the purge, so
					// the database can close between passes when no other Cache is open.
					cache = new Cache(context);
					cache.purgeExpiredData();
				} finally {
					if (cache != null) {
						cache.close();
					}
				}
				try {
					// The first pass runs at once; later passes follow every 60,000 ms plus the
					// purge time. An interrupt only cuts the sleep short; the loop never exits.
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * An implementation of an Android SQL helper used for accessing a cache
	 * database.
	 */
	private static final class CacheDBHelper extends SQLiteOpenHelper {
		/**
		 * The cache database name.
		 */
		private static final String DB_NAME = "cache";

		/**
		 * The current version of the database. Should be incremented whenever
		 * the database is upgraded.
		 */
		private static final int DB_VERSION = 5;

		/**
		 * A static reference to the cacheDBHelper so that multiple calls to get
		 * cache from any context will return the same reference.
		 */
		private static CacheDBHelper cacheDBHelper;

		/**
		 * A count of how many references are out for this cache DB.
		 */
		private int referenceCount = 0;

		/**
		 * A singleton instantiation method for creating a CacheDBHelper.
		 * 
		 * @param context
		 *            the context to which the helper should be bound
		 * @return an instance cache DB helper
		 */
		public static synchronized CacheDBHelper getInstance(Context context) {
			if (cacheDBHelper == null) {
				// Binding to the application context keeps one helper for the whole process no
				// matter which context asks first.
				cacheDBHelper = new CacheDBHelper(context.getApplicationContext());
			}
			// Each call adds one reference, matched by one close. The first reference is logged as
			// opening the database.
			int refCount = cacheDBHelper.incrementRefCount();
			if (refCount == 1 && Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Opened database");
			}
			return cacheDBHelper;
		}

		/**
		 * Constructs a CacheDB Helper. The CacheDBHelper bound to the context
		 * passed in should not change, so make sure that it always refers to an
		 * application context.
		 * 
		 * @param context
		 *            the context to which this CacheDBHelper will always be
		 *            bound.
		 */
		private CacheDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Created DB Helper");
			}
		}

		/**
		 * Increments the reference count.
		 * 
		 * @return the new reference count.
		 */
		private synchronized int incrementRefCount() {
			return referenceCount += 1;
		}

		@Override
		public synchronized void close() {
			// The count never goes below 0; a close at 0 still calls super.close.
			if (referenceCount > 0) {
				referenceCount -= 1;
			}
			if (referenceCount == 0) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Closed database");
				}
				// The database is closed only when the last reference is released.
				super.close();
			}
		}

		/**
		 * Executes statements for a range of database version numbers. For
		 * example, to upgrade from version 1 to version 4 of the DB, all
		 * migration statements between starting version and ending version,
		 * inclusive, need to run.
		 * 
		 * @param db
		 *            the db
		 * @param startVersion
		 *            where to start
		 * @param endVersion
		 *            where to end
		 */
		private static void runStatements(SQLiteDatabase db, int startVersion, int endVersion) {
			/*
			 * NOTE: If you change anything here, you must change the DB version
			 * constant.
			 */
			int version = startVersion;
			// Each case holds only the change from the previous version to its own, so the cases
			// run cumulatively. onCreate runs 1..DB_VERSION; an upgrade from 2 to 5 runs cases 3,
			// 4 and 5. A new schema change needs a case numbered DB_VERSION + 1 and DB_VERSION
			// raised to match.
			while (version <= endVersion) {
				switch (version) {
				case 1:
					db.execSQL("CREATE TABLE cache " + "(id INTEGER PRIMARY KEY, "
							+ "url TEXT NOT NULL, " 
							+ "size INTEGER NOT NULL, "
							+ "expires INTEGER NOT NULL)");
					db.execSQL("CREATE INDEX expires_idx ON cache (expires)");
					// This unique index is what makes a second insert for a url throw
					// SQLiteConstraintException in cacheDataForUrl.
					db.execSQL("CREATE UNIQUE INDEX url_idx ON cache (url)");
					db.execSQL("CREATE TABLE locks " + "(url TEXT NOT NULL, " + "lock_id TEXT NOT NULL, "
							+ "PRIMARY KEY (url, lock_id))");
					// Serves the lock_id lookups of unpinAllUrls.
					db.execSQL("CREATE INDEX lock_id_idx ON locks (lock_id)");
					break;
				case 2:
					// Existing rows get timestamp 0 on upgrade.
					db.execSQL("ALTER TABLE cache ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
					break;
				case 3:
					db.execSQL("ALTER TABLE cache ADD COLUMN encoding TEXT");
					break;
				case 4:
					db.execSQL("ALTER TABLE cache ADD COLUMN content_type TEXT");
					break;
				case 5:
					// Rows written before this column read as uncompressed.
					db.execSQL("ALTER TABLE cache ADD COLUMN compressed INTEGER NOT NULL DEFAULT 0");
					break;
				}
				version += 1;
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create all tables
			runStatements(db, 1, DB_VERSION);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "created new database");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// oldVersion is already applied, so migration starts one version above it.
			runStatements(db, (oldVersion + 1), newVersion);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "upgraded database");
			}
		}
	}
}
