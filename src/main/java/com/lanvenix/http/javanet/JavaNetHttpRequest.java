package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.cache.javanet.JavaNetHttpData;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class JavaNetHttpRequest<Result> extends HttpRequest<Result> 
{
	protected final HttpURLConnection urlConnection;
	
	/**
	 * The headers given to addHeader, which copyState hands on to a clone.
	 */
	private final List<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
	
	protected JavaNetHttpRequest(final Context context, final String url,
			final IDataConverter<Result> converter)
	{
		super(context, url, converter);
		setUsingCache(shouldUseCache());
		// These abstract methods run from this constructor, before subclass fields are set.
		// Overrides must return fixed values and read no subclass state.
		urlConnection = buildUrlConnection();
	}
	
	
	protected abstract boolean isDoingOutput();
	
	protected abstract String getRequestMethodType();
	
	protected abstract boolean shouldUseCache();
	
	
	
	protected final HttpURLConnection buildUrlConnection()
	{
    	final URL myURL = buildUrl();
    	// With no URL the connection stays null. addHeader and getHeader check for that.
    	if (myURL == null)
    	{
    		return null;
    	}
    	
		try 
		{
			final HttpURLConnection connection = 
				(HttpURLConnection) myURL.openConnection();
			
			connection.setRequestMethod(getRequestMethodType());
			connection.setDoOutput(isDoingOutput());
			
			return connection;
		} 
		catch (final IOException e) 
		{
			// The failure is recorded in error instead of being thrown, and the connection field
			// ends up null.
			error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Error opening connection", e);
		}
		
		return null;
	}
	
	@Override
	public Result fetchResultFromNetwork() 
	{
		// Set before any early return, so it is true even when the request fails or is cancelled.
		requestPerformed = true;
		
		// Without a connection the error that buildUrlConnection or buildUrl recorded is kept.
		if (urlConnection == null)
		{
			return null;
		}
		
		//check to make sure that we have connectivity
		if (!HttpUtil.isConnected(context))
		{
			error = new HttpError(HttpErrorCode.NO_NETWORK, "No network connectivity");
			return null;
		}
		
		// Timeouts must be set before connect(). httpTimeout is used for both the connect and the
		// read timeout.
		setupConnection();
		if (isCancelled())
		{
			error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
			return null;
		}
		
		try 
		{
			urlConnection.connect();
			
			//if we are doing output, do it here
			if (urlConnection.getDoOutput())
			{
				// The body must be written before getResponseCode, because reading the status
				// completes the request.
				writeRequest(urlConnection.getOutputStream());
			}
			
			//get the status and check to make sure that it is valid
			status = urlConnection.getResponseCode();
			if (!isResponseCodeValid())
			{
				final Result result = handleBadResponseCode();
				// The listener runs before the error stream is closed, so it can still read the
				// error body from the connection.
				DataUtils.closeStream(urlConnection.getErrorStream());
				return result;
			}
			if (isCancelled())
			{
				error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
				return null;
			}
			
			final JavaNetHttpData data = 
				new JavaNetHttpData(urlConnection, status, defaultEncoding);
			
			//write the data to cache before converting it
			writeToCache(data);
			
			final Result result = convertData(data);
			if (error != null)
			{
				removeUrlFromCache();
			}
			
			return result;
		} 
		catch (final IOException e) 
		{
			error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, 
					"Error processing request", e);
		}
		catch (final Exception e)
		{
			//catch any exceptions that we weren't expecting
			error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, 
					"Unexpected error processing request", e);
		}
		finally
		{
			// Also runs on the early returns inside try, such as a bad status or cancellation.
			urlConnection.disconnect();
		}
		
		return null;
	}
	
	public void addHeader(final String field, final String value)
	{
		if (urlConnection != null)
		{
			urlConnection.addRequestProperty(field, value);
			requestHeaders.add(new NameValuePair(field, value));
		}
	}
	
	public String getHeader(final String field)
	{
		if (urlConnection != null)
		{
			return urlConnection.getRequestProperty(field);
		}
		return null;
	}
	
	public String getResponseHeader(final String field)
	{
		assertRequestPerformed();
		return urlConnection.getHeaderField(field);
	}
	
	public List<String> getResponseHeaders(final String field)
	{
		assertRequestPerformed();
		return urlConnection.getHeaderFields().get(field);
	}
	
	protected void writeRequest(final OutputStream os) throws IOException
	{
		// Default for requests without a body. Only output subclasses enable doOutput, and they
		// override this.
		throw new IllegalStateException("Connection not configured for output");
	}
	
	protected Result handleBadResponseCode()
	{
		//if there is an error listener registered, it can get out of this
		//predicament
		if (errorListener != null)
		{
			// A listener takes over completely. Its result is returned, and the 204 and error
			// handling below are skipped.
			return errorListener.onHandleBadResponseCode(this, urlConnection);
		}
		
		//if this is a 204, we will just return null, w/o error
		if (HttpURLConnection.HTTP_NO_CONTENT == status)
		{
			// A 204 has no body, so it gives a null result without an error.
			return null;
		}
		
		error = new HttpError(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS, 
				getContext().getString(R.string.status_code_not_valid, status));
		return null;
	}
	
	@Override
	protected void copyState(final HttpRequest<Result> target)
	{
		super.copyState(target);
		
		if (target instanceof JavaNetHttpRequest)
		{
			for (final NameValuePair header : requestHeaders)
			{
				((JavaNetHttpRequest<Result>) target).addHeader(header.getName(), header.getValue());
			}
		}
	}
	
	private void setupConnection()
	{
		urlConnection.setConnectTimeout(httpTimeout);
		urlConnection.setReadTimeout(httpTimeout);
	}
	
	public final void writeToCache(final JavaNetHttpData data)
	{
		final long expirationInterval = getExpirationInterval(cacheExpirationInterval);
		final Data cachedData = super.writeToCache(data, expirationInterval);
		
		//if we got some new cached data during the caching, we store it
		//on the data
		if (cachedData != data)
		{
			data.setCachedData(cachedData);
		}
	}
	
	/**
	 * Cache-Control wins over Expires, and a header interval is used only when it is shorter than
	 * the default. With a default of 3600, max-age 600 gives 600 and max-age 7200 gives 3600. A
	 * negative value means nothing usable was found.
	 */
	private long getExpirationInterval(final long defaultInterval) 
	{
		// The default applies whatever the server headers say.
		if (ignoringCacheDirectives)
		{
			return defaultInterval;
		}
		
		long interval = defaultInterval;

		//first try reading the Cache-Control attribute, if that doesn't get us
		//anything
		boolean foundCacheControl = false;
		long cacheInterval = -1;
		long expiresInterval = -1;
		String value = urlConnection.getHeaderField("Cache-Control");
		if (value != null) 
		{
			cacheInterval = processCacheControl(value);
			foundCacheControl = (cacheInterval >= 0);
		}
		
		//if we got a valid cache control, we can just use it, otherwise try for the 
		//expires
		if (!foundCacheControl)
		{
			value = urlConnection.getHeaderField("Expires");
			if (value != null)
			{
				expiresInterval = processExpires(value);
			}
		}
		cacheInterval = (foundCacheControl ? cacheInterval : expiresInterval);
		
		//if we found a cache interval that was less than our default, we will go
		//with the shorter of the two, otherwise we will use our default
		interval = (cacheInterval >= 0 && cacheInterval < interval ? cacheInterval : interval);
		return interval;
	}
}
