package com.lanvenix.http.request;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.Cache;
import com.lanvenix.http.cache.CacheData;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.IDataConverter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

/**
 * Base request that keeps cache settings and error state. Subclasses perform the network call in
 * fetchResultFromNetwork.
 */
public abstract class HttpRequest<Result> implements BaseHttpRequest<Result> {

  /**
   * Sentinel kept in status until a response code is recorded.
   */
  private static final int STATUS_CODE_NOT_SET = -1;


  protected String logTag;


  protected final Context context;

  protected final String url;
  protected IDataConverter<Result> converter;


  protected OnCheckCancellationListener cancellationListener = null;

  protected HttpRequestErrorListener<Result> errorListener = null;

  protected String defaultEncoding = "UTF-8";


  /**
   * Represents how long the result of this requst is valid in milliseconds
   */
  protected long cacheExpirationInterval = DateUtils.DAY_IN_MILLIS;
  
  
  /**
   * Expiration interval recorded by the last cache read or write.
   */
  protected long minimumExpirationInterval = 0;


  /**
   * Represents the timeout for the HTTP request in milliseconds.
   * The default is 15 seconds
   */
  protected int httpTimeout = 15 * (int) DateUtils.SECOND_IN_MILLIS;


  /**
   * Size of the buffer in bytes to use when receiving data over the wire
   */
  protected int httpBufferSize = 8192;


  /**
   * List of status codes that are treated as valid.
   */
  protected int[] httpValidStatusCodes = {
    HttpURLConnection.HTTP_OK,
    HttpURLConnection.HTTP_CREATED
  };


  protected boolean readingCache = true;
  protected boolean writingCache = true;
  protected boolean cachingErrors = false;
  protected boolean allowStaleReturnData = true;
  protected boolean ignoringCacheDirectives = false;


  /**
   * getStatusCode only returns this after requestPerformed is set. Before that it throws.
   */
  protected int status = STATUS_CODE_NOT_SET;
  protected boolean requestPerformed = false;


  protected HttpError error = null;


  protected HttpRequest(Context context, String url, IDataConverter<Result> converter) {
    // Keeps the application context, so a short-lived Context passed in is not held. A null
    // context throws NullPointerException here.
    this.context = context.getApplicationContext();
    this.url = url;
    this.converter = converter;

    logTag = getClass().getSimpleName();

    // Bad arguments are recorded, not thrown, and fetchResult then returns null at once. If both
    // are null, the converter message wins because it is assigned last.
    if (url == null) {
      error = new HttpError(HttpErrorCode.INVALID_REQUEST, "Url is null");
    }

    if (converter == null) {
      error = new HttpError(HttpErrorCode.INVALID_REQUEST, "Converter is null");
    }
  }


  /**
   * Should be overridden when some other type of URL object is required
   * by a particular implementation.
   *
   * @return a URL object representing the url for this request
   */
  protected URL buildUrl() {
    // On a malformed url this returns null and sets error, so callers must check for null.
    URL newUrl = null;
    
    try {
      newUrl = new URL(url);
    } catch (MalformedURLException e) {
      final String msg = String.format(Locale.US, "Url is not valid: %s", url);
      error = new HttpError(HttpErrorCode.INVALID_REQUEST, msg, e);
    }

    return newUrl;
  }


  @Override
  public final long getExpirationInterval() {
    return cacheExpirationInterval;
  }


  @Override
  public final void setExpirationInterval(long cacheExpirationInterval) {
    this.cacheExpirationInterval = cacheExpirationInterval;
  }
  
  
  @Override
  public long getMinimumExpirationInterval() {
    return minimumExpirationInterval;
  }
  
  
  protected void setMinimumExpirationInterval(long minimumExpirationInterval) {
    this.minimumExpirationInterval = minimumExpirationInterval;
  }


  @Override
  public final int getHttpBufferSize() {
    return httpBufferSize;
  }


  @Override
  public final void setHttpBufferSize(int httpBufferSize) {
    this.httpBufferSize = httpBufferSize;
  }


  @Override
  public final int getHttpTimeout() {
    return httpTimeout;
  }


  @Override
  public final void setHttpTimeout(int httpTimeout) {
    this.httpTimeout = httpTimeout;
  }


  @Override
  public final int[] getValidStatusCodes() {
    return httpValidStatusCodes;
  }


  /**
   * The array is kept by reference, not copied. copyState shares it the same way.
   */
  @Override
  public final void setValidStatusCodes(int[] httpStatusCodes) {
    if (httpStatusCodes == null) {
      throw new IllegalArgumentException("Null status codes");
    }

    this.httpValidStatusCodes = httpStatusCodes;
  }


  @Override
  public final void setUsingCache(boolean usingCache) {
    this.readingCache = usingCache;
    this.writingCache = usingCache;
  }

  @Override
  public final boolean isReadingCache() {
    return readingCache;
  }


  @Override
  public final void setReadingCache(boolean readingCache) {
    this.readingCache = readingCache;
  }


  @Override
  public final boolean isWritingCache() {
    return writingCache;
  }


  @Override
  public final void setWritingCache(boolean writingCache) {
    this.writingCache = writingCache;
  }


  @Override
  public final boolean isCachingErrors() {
    return cachingErrors;
  }


  @Override
  public final void setCachingErrors(boolean cachingErrors) {
    this.cachingErrors = cachingErrors;
  }

  
  @Override
  public boolean isIgnoringCacheDirectives() {
    return ignoringCacheDirectives;
  }
  
  
  @Override
  public void setIgnoringCacheDirectives(boolean ignoringCacheDirectives) {
    this.ignoringCacheDirectives = ignoringCacheDirectives;
  }


  @Override
  public final Context getContext() {
    return context;
  }


  @Override
  public final String getUrl() {
    return url;
  }


  @Override
  public String getUniqueIdentifier() {
    // Override when the url alone does not identify a distinct cached result.
    return url;
  }


  @Override
  public final HttpError getError() {
    return error;
  }


  @Override
  public final void setError(HttpError error) {
    this.error = error;
  }


  @Override
  public int getStatusCode() {
    assertRequestPerformed();
    return status;
  }


  @Override
  public HttpRequestErrorListener<Result> getHttpRequestErrorListener() {
    return errorListener;
  }


  @Override
  public final void setHttpRequestErrorListener(HttpRequestErrorListener<Result> errorListener) {
    this.errorListener = errorListener;
  }


  @Override
  public final boolean isAllowStaleReturnData() {
    return allowStaleReturnData;
  }


  @Override
  public final void setAllowStaleReturnData(boolean allowStaleReturnData) {
    this.allowStaleReturnData = allowStaleReturnData;
  }


  @Override
  public final IDataConverter<Result> getConverter() {
    return converter;
  }


  @Override
  public final void setConverter(IDataConverter<Result> converter) {
    this.converter = converter;
  }


  @Override
  public final void setOnCheckCancellationListener(OnCheckCancellationListener cancellationListener) {
    this.cancellationListener = cancellationListener;
  }


  /**
   * Requests without a body reject body and parameter access. Body-carrying subclasses override
   * these.
   */
  @Override
  public List<NameValuePair> getPostParameters() {
    throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
  }


  @Override
  public void setPostParameters(List<NameValuePair> postParameters) {
    throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
  }


  protected boolean isCancelled() {
    if (cancellationListener != null) {
      return cancellationListener.onCheckCancellation();
    } else {
      return false;
    }
  }


  /**
   * An empty array makes every status invalid.
   */
  protected boolean isResponseCodeValid() {
    for (int validStatus : httpValidStatusCodes) {
      if (validStatus == status) {
        return true;
      }
    }

    return false;
  }


  protected final void assertRequestPerformed() {
    if (!requestPerformed) {
      throw new IllegalStateException("Request has not been performed");
    }
  }


  /**
   * Returns the post body previously set with setPostBody()
   */
  public String getPostBody() {
    throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
  }


  /**
   * Set a string representing the entire post body.
   *
   * @param postBody a string representing the post body
   */
  public void setPostBody(String postBody) {
    throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
  }


  /**
   * Uses the post body representing as an InputStream
   *
   * @param input
   */
  public void setPostBody(InputStream input) {
    throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
  }


  /**
   * Returns the string representing the default encoding type.
   * The default value is UTF-8
   * Value will always be in uppercase
   *
   * @return the default encoding type
   * @see setDefaultEncoding()
   */
  public String getDefaultEncoding() {
    return defaultEncoding;
  }


  /**
   * Those the default encoding type to use when processing posts and
   * responses that come back.  The default encoding type is UTF-8
   *
   * @param encoding the string to set the encoding type to
   */
  public void setDefaultEncoding(String encoding) {
    if (encoding == null) throw new IllegalArgumentException("encoding is null");

    // Stored trimmed and uppercased, so "utf-8 " becomes "UTF-8". A rejected name is not stored.
    String upperCaseEncoding = encoding.trim().toUpperCase(Locale.US);

    if (!Charset.isSupported(upperCaseEncoding)) {
      throw new IllegalArgumentException(encoding + " is not supported");
    }

    defaultEncoding = upperCaseEncoding;
  }


  /**
   * Main method to override when building a custom request.
   *
   * @return the data that is fetched for this request
   */
  protected abstract Result fetchResultFromNetwork();


  /**
   * fetchResult first checks for errors in the request, then checks for any
   * cached data.  If neither of those returns data,
   * satisfying the request, fetchResultFromNetwork is called to make
   * the actual web request and fetch the result accordingly.
   */
  @Override
  public Result fetchResult() {
    Result result = null;

    // An error from construction or an earlier run stops the request before the cache or network
    // is used.
    if (error != null) {
      return result;
    }

    // Cancellation is checked before the cache so a cancelled request does no work at all.
    if (isCancelled()) {
      error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
      return result;
    }

    result = getCachedResult();

    // An error here can only come from converting cached data. With cachingErrors it is returned
    // as is, with a null result. Otherwise the network is tried and the error stays set.
    if (result != null || (error != null && cachingErrors)) {
      // successfully return cached data
      return result;
    }

    // fetch result from network instead
    result = fetchResultFromNetwork();

    return result;
  }


  /**
   * Parses an Expires header value.
   *
   * @param headerValue
   * @return the expiration time computed by DataUtils
   */
  protected long processExpires(String headerValue) {
    return DataUtils.getExpirationTime(headerValue);
  }


  /**
   * Parses a Cache-Control header value.
   *
   * @param headerValue
   * @return the expiration interval in milliseconds, 0 if caching is disallowed, -1 if unspecified
   */
  protected static long processCacheControl(String headerValue) {
    long expires = -1;
    long expiresShared = -1;

    boolean privateValue = false;

    // Splits on commas and absorbs following whitespace, e.g. "max-age=60, private" gives
    // "max-age=60" and "private".
    String[] pieces = headerValue.trim().split(",[\\s]*");

    for (String piece : pieces) {
      if ("no-cache".equalsIgnoreCase(piece)) {
        // a bare no-cache directive disables caching
        return 0;
      } else if ("no-store".equalsIgnoreCase(piece)) {
        // no-store is treated the same as no-cache
        return 0;
      } else if ("private".equalsIgnoreCase(piece)) {
        // private responses ignore s-maxage
        privateValue = true;
      } else {
        // Only name=value pieces with exactly one '=' are considered. Unknown directives are
        // ignored.
        String[] data = piece.split("=[\\s]*");

        if (data.length == 2) {
          if ("no-cache".equalsIgnoreCase(data[0])) {
            // "no-cache=<field name>" is treated as a full no-cache
            return 0;
          } else if ("private".equalsIgnoreCase(data[0])) {
            // "private=<field name>" is treated the same as a bare private
            privateValue = true;
          } else if ("max-age".equalsIgnoreCase(data[0])) {
            // Seconds to milliseconds, e.g. max-age=60 gives 60000. A non-numeric or quoted value
            // throws NumberFormatException.
            expires = Long.parseLong(data[1]) * DateUtils.SECOND_IN_MILLIS;
          } else if ("s-maxage".equalsIgnoreCase(data[0])) {
            expiresShared = Long.parseLong(data[1]) * DateUtils.SECOND_IN_MILLIS;
          }
        }
      }
    }

    // s-maxage replaces max-age unless private is present. For example, "max-age=60, s-maxage=300"
    // gives 300000, and adding private gives 60000.
    if (!privateValue && expiresShared >= 0) {
      expires = expiresShared;
    }

    // -1 when neither max-age nor s-maxage was given.
    return expires;
  }


  /**
   * Check to see if there is any locally cached data for this URL.
   * If there is, fetch it, convert it and return it.
   *
   * @return data for this url, null if none is available
   */
  protected Result getCachedResult() {
    Result result = null;
    // The cache is closed in finally even when conversion or lookup throws.
    if (readingCache) {
      Cache cache = null;
      try {
        cache = new Cache(context);

        Data data = cache.getDataForUrl(getUniqueIdentifier(), allowStaleReturnData);
        if (data != null) {
          result = convertData(data);
          // Only CacheData carries an interval. Other Data leaves minimumExpirationInterval
          // unchanged.
          if (data instanceof CacheData) {
            CacheData cachedData = (CacheData)data;
            setMinimumExpirationInterval(cachedData.getMinimumExpirationInterval());
          }
        }
      } finally {
        if (cache != null) {
          cache.close();
        }
      }
    }

    return result;
  }


  protected Data writeToCache(Data data, long httpExpirationInterval) {
    // Recorded before the checks, so it reflects the response even when nothing is written.
    setMinimumExpirationInterval(httpExpirationInterval);
    if (!writingCache || (error != null && !cachingErrors)) {
      return null;
    }

    // Covers both 0 (no-cache or no-store) and -1 (unspecified) from processCacheControl.
    if (httpExpirationInterval <= 0) {
      // if the expiration time would cause this to immediately expire, don't bother saving anything
      return null;
    }

    Cache cache = null;
    String identifier = getUniqueIdentifier();
    try {
      cache = new Cache(context);
      cache.cacheDataForUrl(data, identifier, httpExpirationInterval);

      // Returns the entry read back from the cache. Returns null whenever writing is skipped.
      return cache.getDataForUrl(identifier);
    } finally {
      if (cache != null) {
        cache.close();
      }
    }
  }



  protected void removeUrlFromCache() {
    Cache cache = null;
    try {
      cache = new Cache(context);
      cache.clearCacheForUrl(getUniqueIdentifier());
    } finally {
      if (cache != null) {
        cache.close();
      }
    }
  }


  /**
   * perform conversion from input stream to result
   */
  public Result convertData(Data cacheData) {
    return convertData(cacheData, true);
  }


  /**
   * Read locks are taken around conversion. On retry the nested call locks and unlocks again
   * inside the outer pair, so the finally calls stay balanced.
   */
  private Result convertData(Data cacheData, boolean retry) {
    Result result = null;
    try {
      Cache.lockFilesForReading();
      // A null converter throws here and is recorded as EXCEPTION_WHILE_CONVERTING.
      result = converter.convert(cacheData);
    } catch (Exception e) {
      error = new HttpError(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, e.getMessage(), e);
      return result;
    } catch (OutOfMemoryError e) {
      // An OutOfMemoryError is retried exactly once. The second failure sets error instead.
      if (retry) {
        Log.w(logTag, "OutOfMemory detected, retrying");
        
        result = retryConvertData(cacheData);
      } else {
        Log.w(logTag, "OutOfMemory occured during converstion");
        error = new HttpError(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, e.getMessage(), e);
        return result;
      }
    } finally {
      Cache.unlockFilesForReading();
    }

    return result;
  }


  /**
   * Synchronized on this request, so concurrent retries through the same instance run one at a
   * time.
   */
  private synchronized Result retryConvertData(Data cacheData) {
    return convertData(cacheData, false);
  }


  /**
   * Copies configuration only. Context, url, status, requestPerformed and error are left as the
   * target has them, and the valid-status array is shared.
   */
  protected void copyState(HttpRequest<Result> request) {
    if (request == null) return;
    
    request.logTag = logTag;
    request.converter = converter;
    request.cancellationListener = cancellationListener;
    request.errorListener = errorListener;
    request.defaultEncoding = defaultEncoding;
    request.cacheExpirationInterval = cacheExpirationInterval;
    request.minimumExpirationInterval = minimumExpirationInterval;
    request.httpTimeout = httpTimeout;
    request.httpBufferSize = httpBufferSize;
    request.httpValidStatusCodes = httpValidStatusCodes;
    request.readingCache = readingCache;
    request.writingCache = writingCache;
    request.cachingErrors = cachingErrors;
    request.allowStaleReturnData = allowStaleReturnData;
    request.ignoringCacheDirectives = ignoringCacheDirectives;
  }
}
