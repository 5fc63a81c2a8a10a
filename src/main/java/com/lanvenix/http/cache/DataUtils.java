package com.lanvenix.http.cache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.client.utils.DateUtils;

/**
 * Stream and header helpers shared by the data classes, the cache and the requests.
 */
public final class DataUtils {

	private static final int BUFFER_SIZE = 8192;

	private DataUtils() {
	}

	/**
	 * Reads the stream to its end. The stream is left open.
	 * 
	 * @return all the bytes the stream gave
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyBytes(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies the stream to its end into out. Neither stream is closed.
	 * 
	 * @return the number of bytes copied
	 */
	public static int copyBytes(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		int count = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			count += read;
		}
		return count;
	}

	/**
	 * Closes the stream, ignoring null and any failure to close.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Reads the HTTP date of an Expires header.
	 * 
	 * @return the milliseconds from now until that date, 0 when it has passed, -1 when the value is
	 *         not a date
	 */
	public static long getExpirationTime(String headerValue) {
		final Date expires = headerValue != null ? DateUtils.parseDate(headerValue.trim()) : null;
		if (expires == null) {
			return -1;
		}
		return Math.max(0, expires.getTime() - System.currentTimeMillis());
	}
}
