/*
 * Holds response content as a byte array with its URL, timestamp, content type and character
 * encoding, and implements the shared parts of Data. Subclasses may supply content lazily by
 * overriding getInputStream. getBytes reads that stream once and keeps the result in bytes, which
 * the base getInputStream then serves. getInputStreamReader decodes the stream with encoding,
 * falling back to defaultEncoding when encoding is null or empty. decodeContentType fills
 * contentType and encoding from a Content-Type header value.
 */
package com.lanvenix.http.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Base implementation of {@link Data} holding the content bytes, content type and encoding
 *
 */
public abstract class BaseData implements Data {

  public static final String UTF_8 = "UTF-8";

  public static final String ISO_8859_1 = "ISO-8859-1";

  public static final String DEFAULT_CONTENT_TYPE = "text/plain";

  private final static String CHAR_SET_KEY = "charset";

  protected String LOG_TAG;

  protected long timestamp;

  protected String contentType = DEFAULT_CONTENT_TYPE;

  protected String encoding = UTF_8;

  protected String defaultEncoding = UTF_8;

  protected int statusCode;

  protected String url;

  protected byte[] bytes;

  protected BaseData(String defaultEncoding) {
    this.defaultEncoding = defaultEncoding;
    this.encoding = defaultEncoding;
  }

  /**
   * contentType and encoding keep their field defaults here, text/plain and UTF-8.
   */
  protected BaseData(String url, String data) {
    bytes = data.getBytes();
    timestamp = System.currentTimeMillis();
    this.url = url;
  }

  /**
   * Only used for asset datacontent
   * 
   * @param url
   * @param contentType
   * @param encoding
   * @param timestamp
   */
  protected BaseData(String url, String contentType, String encoding, long timestamp) {
    this.url = url;
    this.contentType = contentType;
    this.encoding = encoding;
    this.timestamp = timestamp;
    LOG_TAG = getClass().getSimpleName();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // A null bytes field yields an empty stream rather than an error.
    return new ByteArrayInputStream(bytes != null ? bytes : new byte[0]);
  }

  @Override
  public final InputStreamReader getInputStreamReader() throws IOException {
    // Covers subclasses built with a null or empty encoding, such as an AssetData given no
    // encoding.
    String charEncoding = encoding != null && encoding.length() != 0 ? encoding : defaultEncoding;
    return new InputStreamReader(getInputStream(), charEncoding);
  }

  @Override
  public byte[] getBytes() {
    if (bytes != null) {
      return bytes;
    }
    InputStream in = null;
    try {
      in = getInputStream();
      // The read result is kept, so later calls and getInputStream reuse it without reading again.
      this.bytes = DataUtils.readBytes(in);
      return bytes;
    }
    catch (IOException ignore) {}
    finally {
      DataUtils.closeStream(in); // silent close
    }
    // Reached only after an IOException; nothing is stored, so the next call tries the stream
    // again.
    return new byte[0];
  }
  
  @Override
  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String getEncoding() {
    return encoding;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public boolean isFromCache() {
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("BaseData [timestamp=");
    builder.append(timestamp);
    builder.append(", contentType=");
    builder.append(contentType);
    builder.append(", encoding=");
    builder.append(encoding);
    builder.append(", defaultEncoding=");
    builder.append(defaultEncoding);
    builder.append(", statusCode=");
    builder.append(statusCode);
    builder.append(", url=");
    builder.append(url);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Both fields are reset to defaults first, so a null header clears values from an earlier call.
   * For example, "text/html; charset=\"utf-8\"" gives contentType "text/html" and encoding
   * "UTF-8".
   */
  protected void decodeContentType(final String contentType) {
    this.encoding = defaultEncoding;
    this.contentType = DEFAULT_CONTENT_TYPE;
    if (contentType != null) {
      String[] typeValues = contentType.trim().split(";");
      if (typeValues.length == 1) {
        this.contentType = typeValues[0];
        this.encoding = defaultEncoding;
      }
      else if (typeValues.length > 1) {
        this.contentType = typeValues[0];
        // Only the last parameter is checked, so "text/html; charset=UTF-8; q=1" keeps the default
        // encoding because "q" is not charset.
        final String secondToken = typeValues[typeValues.length - 1];
        String[] secondTokenValues = secondToken.trim().split("=");
        // A parameter with no '=' or with more than one is ignored.
        if (secondTokenValues.length == 2) {
          if (CHAR_SET_KEY.equalsIgnoreCase(secondTokenValues[0])) {
            // HTTP allows the value to be quoted, as in charset="utf-8".
            this.encoding = secondTokenValues[1].trim().replace("\"", "").toUpperCase(Locale.US);
            if (!Charset.isSupported(encoding)) {
              // validate given encoding else set to default
              encoding = defaultEncoding;
            }
          }
        }
      }
    }
    
    // A header such as ";charset=utf-8" splits into an empty first token, which is replaced by
    // text/plain here.
    if(this.contentType == null || this.contentType.length() == 0) {
      this.contentType = DEFAULT_CONTENT_TYPE;
    }

    if(this.encoding == null || this.encoding.length() == 0) {
      this.encoding = defaultEncoding;
    }
  }

}
