package com.lanvenix.http.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An interface outlining methods for accessing data associated with a URL.
 *
 */
public interface Data {
	/**
	 * Gets the data as a stream.
	 * @return the stream.
	 */
	public InputStream getInputStream() throws IOException;
	
	/**
	 * Gets the data as an InputStreamReader
	 * @return the InputStreamReader
	 * @throws IOException
	 */
	public InputStreamReader getInputStreamReader() throws IOException;
	
	/**
	 * Gets the data as a byte array.
	 * @return the byte array.
	 */
	public byte[] getBytes();
	
	/**
	 * Sets the data as a simple array of bytes.
	 * @param bytes - as byte array.
	 */
	public void setBytes(byte[] bytes);
	
	/**
	 * Gets the response's HTTP status code
	 * @return - the status code.
	 */
	public int getStatusCode();
	
	/**
	 * Gets the timestamp associated with the data in milliseconds since 1970.
	 * @return the timestamp.
	 */
	public long getTimestamp();
	
	/**
	 * Gets the reported encoding for the data.
	 * @return the encoding.
	 */
	public String getEncoding();
	
	/**
	 * Gets the reported content type for the data.
	 * @return the content type.
	 */
	public String getContentType();
	
	/**
	 * Returns true if this data is from local cache.
	 * @return true if the data is from cache
	 */
	public boolean isFromCache();
}
