package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.converter.IDataConverter;

import java.io.InputStream;
import java.util.List;

/**
 * A request whose converted result is of type Result. fetchResult returns null on failure, and
 * getError then describes what went wrong.
 */
public interface BaseHttpRequest<Result> {
  /**
   * Polled before the cache or network is touched, so a caller can abandon a request that is no
   * longer wanted.
   */
  public interface OnCheckCancellationListener {
    /**
     * @return true if cancelled or false if successful download desired
     */
    boolean onCheckCancellation();
  }
  
  
  public long getExpirationInterval();
  
  
  public void setExpirationInterval(long expirationInterval);
  
  
  /**
   * In HttpRequest this is the interval recorded by the last cache read or write, and 0 until one
   * happens.
   */
  public long getMinimumExpirationInterval();
  
  
  public int getHttpBufferSize();
  
  
  public void setHttpBufferSize(int httpBufferSize);
  
  
  public int getHttpTimeout();
  
  
  public void setHttpTimeout(int httpTimeout);
  
  
  public int[] getValidStatusCodes();
  
  
  public void setValidStatusCodes(int[] httpStatusCodes);
  
  
  /**
   * Sets reading and writing together.
   */
  public void setUsingCache(boolean usingCache);
  
  
  public boolean isReadingCache();
  
  
  public void setReadingCache(boolean readingCache);

  
  public boolean isWritingCache();
  
  
  public void setWritingCache(boolean writingCache);
  
  
  public boolean isCachingErrors();
  
  
  public void setCachingErrors(boolean cachingErrors);
  
  
  public Context getContext();
  
  
  public String getUrl();
  
  
  /**
   * Key for cache reads and writes. HttpRequest returns the url.
   */
  public String getUniqueIdentifier();


  public HttpError getError();


  public void setError(HttpError error);
  
  
  public HttpRequestErrorListener<Result> getHttpRequestErrorListener();
  
  
  public void setHttpRequestErrorListener(HttpRequestErrorListener<Result> errorListener);


  public boolean isAllowStaleReturnData();

  public void setAllowStaleReturnData(boolean allowStaleReturnData);

  
  public boolean isIgnoringCacheDirectives();

  public void setIgnoringCacheDirectives(boolean ignoringCacheDirectives);

  
  public IDataConverter<Result> getConverter();
  
  
  public void setConverter(IDataConverter<Result> converter);
  
  
  public void setOnCheckCancellationListener(OnCheckCancellationListener cancellationListener);
  
  
  public List<NameValuePair> getPostParameters();
  
  
  public void setPostParameters(List<NameValuePair> postParameters);
  
  
  /**
   * Returns null when an error is recorded or on cancellation.
   */
  public Result fetchResult();


  public void addHeader(String header, String value);
  
  
  public String getHeader(String header);
  
  
  /**
   * HttpRequest throws IllegalStateException if the request has not been performed yet.
   */
  public int getStatusCode();
  
  
  public String getResponseHeader(String header);
  
  
  public List<String> getResponseHeaders(String header);
  
  
  /**
   * Returns the post body previously set with setPostBody()
   */
  public String getPostBody();
  
  
  /**
   * Set a string representing the entire post body.
   * 
   * @param postBody a string representing the post body
   */
  public void setPostBody(String postBody);
  
  
  /**
   * Uses the post body representing as an InputStream
   * 
   * @param input
   */
  public void setPostBody(InputStream input);
  
  
  /**
   * Returns the string representing the default encoding type.
   * The default value is UTF-8
   * Value will always be in uppercase
   * 
   * @return the default encoding type
   * @see setDefaultEncoding()
   */
  public String getDefaultEncoding();
  
  
  /**
   * Those the default encoding type to use when processing posts and 
   * responses that come back.  The default encoding type is UTF-8
   * 
   * @param encoding the string to set the encoding type to
   */
  public void setDefaultEncoding(String encoding);
  
  /**
   * Copy of this request bound to the given context.
   */
  public BaseHttpRequest<Result> cloneInstance(Context context);
}
