package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.apache.ApacheHttpData;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Defines the capabilities of Apache Http interface data requests. Defines
 * functionality for: 1) processing the request using the Apache Http interface
 * and 2) ability to cache data on the device for reduced network access.
 * 
 * @param <Result> The resulting data type of parsing the data represented by
 *        this instance.
 */
abstract public class ApacheHttpRequest<Result> extends HttpRequest<Result> {

	private static final String ILLEGAL_STATE_POST_REQUEST_MESSAGE = "This method can only be used in the Context of an HttpPostRequest.";

	private final List<Header> requestHeaders = new ArrayList<Header>();
	private Header[] responseHeaders = null;
	/**
	 * Both fields are static, so every request shares one registry and one connection pool.
	 */
	private static SchemeRegistry schemeRegistry = null;
	private static ClientConnectionManager clientConnectionManager = null;

	static {
		// This runs once at class load, so clientConnectionManager is set before any request runs.
		// http uses port 80 and https uses port 443.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		setSchemeRegistry(schemeRegistry);
	}

	public ApacheHttpRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);

		buildUrl();

		addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * Constructs the Apache Http specific method representation based on the
	 * type of request being performed.
	 */
	abstract protected HttpUriRequest buildHttpUriRequest(String url) throws Exception;

	/**
	 * Sets the Apache scheme registry responsible for handling HTTP/HTTPS
	 * communication. After updating the scheme registry, the connection manager
	 * will be updated to the next request cycle will obey any changes.
	 * 
	 * @param registry A fully populated Apache SchemeRegistry.
	 */
	public static void setSchemeRegistry(SchemeRegistry registry) {
		schemeRegistry = registry;

		// Shutting down the old manager closes its pooled connections, including ones in use.
		if (clientConnectionManager != null) {
			clientConnectionManager.shutdown();
		}

		HttpParams params = new BasicHttpParams();

		// Empty params leave the Apache default connection limits per route and in total.
		clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	@Override
	protected Result fetchResultFromNetwork() {

		// This is set before the connectivity check, so an offline attempt also counts as
		// performed.
		requestPerformed = true;

		// Don't bother attempting a remote lookup if there isn't network
		// connectivity at the moment.
		if (!HttpUtil.isConnected(context)) {
			error = new HttpError(HttpErrorCode.NO_NETWORK, "No network connectivity");
			return null;
		}

		// Pooled connections whose keep-alive has lapsed are closed before reuse.
		clientConnectionManager.closeExpiredConnections();

		HttpParams httpParams = new BasicHttpParams();

		// A timeout of zero or less keeps the client defaults. Otherwise the same value applies to
		// both the connect and read timeouts.
		if (httpTimeout > 0) {
			HttpConnectionParams.setSoTimeout(httpParams, httpTimeout);
			HttpConnectionParams.setConnectionTimeout(httpParams, httpTimeout);
		}

		HttpConnectionParams.setSocketBufferSize(httpParams, httpBufferSize);
		// A new client is made on each call, but it uses the shared pool, so connections are
		// reused across requests.
		DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);

		CookieStore cookies = ApacheCookieManager.getCookieStore();

		if (cookies != null) {
			httpClient.setCookieStore(cookies);
		}

		ApacheCredentialManager.getInstance().updateCredentials(httpClient.getCredentialsProvider());

		Result result = null;

		try {

			HttpUriRequest request = buildHttpUriRequest(url);

			for (Header header : requestHeaders) {
				request.addHeader(header);
			}

			// Cancellation is checked before sending and again after the status arrives, so a
			// cancelled request skips both conversion and caching.
			if (isCancelled()) {
				error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
				return null;
			}

			HttpResponse response = httpClient.execute(request);

			status = response.getStatusLine().getStatusCode();

			// status has to be stored first, because handleBadResponseCode reads the field.
			boolean goodResponse = isResponseCodeValid();

			if (isCancelled()) {
				error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
				// Aborting gives the connection back to the shared pool without reading the body.
				request.abort();
				return null;
			}

			ApacheHttpData data = null;

			if (goodResponse) {
				data = new ApacheHttpData(url, response, defaultEncoding);

				// The data is cached before conversion, and the entry is removed if conversion set
				// an error. consumeContent afterwards releases the connection back to the shared
				// pool.
				writeToCache(data);
				result = convertData(data);
				data.consumeContent();

				// Response headers are only kept on this path. After a bad status or an exception
				// they stay null.
				responseHeaders = data.getHeaders();

				if (error != null) {
					// If converting the data produced an error, don't cache it.
					removeUrlFromCache();
				}
			} else {
				// The body of a bad response is consumed afterwards so its connection can return
				// to the pool.
				result = handleBadResponseCode(response);

				// Make sure to consume the contents of the response whenever we
				// encounter a bad response code.
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					entity.consumeContent();
				}
			}

			return result;
		} catch (IOException ioe) {
			error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Error processing request", ioe);
			return null;
		} catch (Exception e) {
			error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Unexpected error processing request", e);
			return null;
		}
	}

	/**
	 * This method is called when fetchResultFromNetwork() has encountered an
	 * invalid response status code. By default behavior, a result of null will
	 * be returned and the error will be set with an error description.
	 * Subclasses may override this method to implement alternate behavior. For
	 * example, some services including Google GData return error response codes
	 * in the body of server-sent data in an XML format. For those services,
	 * this method might be overridden to parse the XML and report the error.
	 * 
	 * @param response The response carrying the invalid status code.
	 * @return The result to report for the request.
	 */
	@SuppressWarnings("deprecation")
	protected Result handleBadResponseCode(HttpResponse response) {

		// A listener takes over completely, skipping both the 204 rule and the error below.
		if (errorListener != null) {
			return errorListener.onHandleBadResponseCode(this, response);
		}

		// Until need is determined, assume the only non-error is a 204 status
		// with no content.
		if (HttpStatus.SC_NO_CONTENT == status) {
			return null;
		}

		error = new HttpError(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS, getContext().getString(R.string.status_code_not_valid, status));

		return null;
	}

	public final void writeToCache(ApacheHttpData data) {
		long expiresInterval = getExpirationInterval(data.getHeaders());

		Data convertedData = super.writeToCache(data, expiresInterval);

		data.setCachedData(convertedData);
	}

	/**
	 * Adds a header to the request to be performed.
	 * 
	 * @param name The name of the header to be added.
	 * @param value The value of the header to be added.
	 */
	@Override
	public void addHeader(String name, String value) {
		requestHeaders.add(new BasicHeader(name, value));
	}

	@Override
	public String getHeader(String field) {
		for (Header header : requestHeaders) {
			// Names are compared without case, and the first header added wins.
			if (field.equalsIgnoreCase(header.getName())) {
				return header.getValue();
			}
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public String getResponseHeader(String field) {

		assertRequestPerformed();

		if (responseHeaders == null) {
			return null;
		}

		for (Header header : responseHeaders) {
			if (field.equalsIgnoreCase(header.getName())) {
				return header.getValue();
			}
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<String> getResponseHeaders(String field) {
		assertRequestPerformed();

		if (responseHeaders == null) {
			return null;
		}

		List<String> headerList = new ArrayList<String>();

		for (Header header : responseHeaders) {
			if (field.equalsIgnoreCase(header.getName())) {
				headerList.add(header.getValue());
			}
		}

		// null, not an empty list, when no header matches.
		return headerList.size() > 0 ? headerList : null;
	}

	@Override
	public void setPostBody(String postBody) {
		// Requests without a body reject bodies. The entity-enclosing subclass overrides this.
		throw new IllegalStateException(ILLEGAL_STATE_POST_REQUEST_MESSAGE);
	}

	@Override
	public void setPostBody(InputStream postBody) {
		throw new IllegalStateException(ILLEGAL_STATE_POST_REQUEST_MESSAGE);
	}

	/**
	 * Returns the server's lifetime only when it is shorter than the configured one. With a
	 * configured 3600, a server value of 60 gives 60, 7200 gives 3600, and no usable header (-1)
	 * gives 3600.
	 */
	private long getExpirationInterval(Header[] headers) {
		long expiresInterval = super.cacheExpirationInterval;

		if (ignoringCacheDirectives || headers == null || headers.length == 0) {
			return expiresInterval;
		}

		boolean foundCacheControl = false;
		long cacheControlInterval = -1;
		long serverExpiresInterval = -1;

		// Scanning stops at the first Cache-Control that yields a non-negative value. An Expires
		// value is kept only when no such Cache-Control is found, and the last Expires seen wins.
		for (int i = 0; !foundCacheControl && i < headers.length; ++i) {
			Header header = headers[i];
			String headerName = header.getName();

			if ("Cache-Control".equalsIgnoreCase(headerName)) {
				cacheControlInterval = processCacheControl(header.getValue());
				foundCacheControl = cacheControlInterval >= 0;
			} else if ("Expires".equalsIgnoreCase(headerName)) {
				serverExpiresInterval = processExpires(header.getValue());
			}
		}

		// Always prefer the Cache-Control header over the Expires header.
		if (foundCacheControl) {
			expiresInterval = cacheControlInterval;
		} else {
			expiresInterval = serverExpiresInterval;
		}

		// Server headers can shorten the configured lifetime but never lengthen it.
		if (expiresInterval >= 0 && expiresInterval < super.cacheExpirationInterval) {
			return expiresInterval;
		}

		return super.cacheExpirationInterval;
	}

	@Override
	protected void copyState(HttpRequest<Result> clone) {
		super.copyState(clone);

		if (clone != null && clone instanceof ApacheHttpRequest) {
			ApacheHttpRequest<Result> clonedRequest = (ApacheHttpRequest<Result>) clone;

			// Header objects are shared and appended after the headers the clone's constructor
			// added.
			if (requestHeaders != null) {
				for (Header header : requestHeaders) {
					clonedRequest.requestHeaders.add(header);
				}
			}
		}
	}
}
