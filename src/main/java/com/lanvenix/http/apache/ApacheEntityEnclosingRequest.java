/*
 * Manages the request body for the POST and PUT Apache requests. The body takes exactly one of
 * three mutually exclusive forms: form name/value parameters, a String, or an InputStream. The
 * setters enforce that exclusivity and require a Content-Type header before a raw body is set.
 * buildHttpUriRequest gets the concrete request object from the subclass, then attaches an entity
 * built from whichever form was set. getUniqueIdentifier and copyState read the same fields to
 * build cache keys and clones.
 */
package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * Base class for Apache Http methods that modify server data to expose support
 * for passing data to include with the HTTP request body, generally as URL
 * form-encoded name/value pairs or as String or InputStream raw data for other
 * types of posting such as when posting raw JSON or XML data.
 * 
 * @param <Result> The resulting data type of parsing the data represented by
 *        this instance.
 */
abstract public class ApacheEntityEnclosingRequest<Result> extends ApacheHttpRequest<Result> {

	private List<NameValuePair> parameters = null;
	private String postBody = null;
	private InputStream postBodyStream = null;

	public ApacheEntityEnclosingRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);

		// Caching is switched off for every body-carrying request built on this class.
		setUsingCache(false);
	}

	@Override
	public final List<NameValuePair> getPostParameters() {
		return parameters;
	}

	@Override
	public final void setPostParameters(List<NameValuePair> parameters) {
		// A null or empty list is ignored rather than clearing parameters set earlier.
		if (parameters == null || parameters.isEmpty()) {
			return;
		} else if (postBody != null || postBodyStream != null) {
			throw new IllegalStateException("Unable to set both parameters and post body");
		}

		this.parameters = parameters;
	}

	@Override
	public final void setPostBody(String postBody) {
		// A null or empty string is a no-op, so it cannot clear a body set before.
		if (postBody == null || postBody.length() == 0) {
			return;
		} else if (parameters != null) {
			throw new IllegalStateException("Unable to set both parameters and post body");
		} else if (postBodyStream != null) {
			throw new IllegalStateException("Unable to set both String and InputStream post bodies");
		}

		// The header must be added through addHeader first; getHeader matches the name
		// case-insensitively.
		String contentType = getHeader("Content-Type");

		if (contentType == null || contentType.length() == 0) {
			throw new IllegalStateException("Must set Content-Type header prior to setting post body");
		}

		this.postBody = postBody;
	}

	@Override
	public final void setPostBody(InputStream postBody) {
		// Unlike the String overload, this one does not skip null, so null passes the checks and
		// is stored.
		if (parameters != null) {
			throw new IllegalStateException("Unable to set both parameters and post body");
		} else if (this.postBody != null) {
			throw new IllegalStateException("Unable to set both String and InputStream post bodies");
		}

		String contentType = getHeader("Content-Type");

		if (contentType == null || contentType.length() == 0) {
			throw new IllegalStateException("Must set Content-Type header prior to setting post body");
		}

		this.postBodyStream = postBody;
	}

	@Override
	public final String getPostBody() {
		return postBody;
	}
	
	@Override
	protected final HttpUriRequest buildHttpUriRequest(String url) throws Exception {

		HttpEntityEnclosingRequestBase request = buildEntityEnclosingRequestBase(url);
		HttpEntity entity = null;

		// Checked in the order String body, stream, parameters; the setters let at most one of
		// them be set.
		if (postBody != null) {
			// Encoded with the default encoding, UTF-8 unless setDefaultEncoding changed it.
			entity = new StringEntity(postBody, defaultEncoding);
		} else if (postBodyStream != null) {
			// The whole stream is read into a byte array before sending, so the body is held in
			// memory.
			byte[] data = DataUtils.readBytes(postBodyStream);

			entity = new ByteArrayEntity(data);
		} else if (parameters != null && parameters.size() > 0) {
			entity = new UrlEncodedFormEntity(ApacheUtils.toApacheNameValuePair(parameters));
		}

		// With no body of any kind, the request goes out without an entity.
		if (entity != null) {
			request.setEntity(entity);
		}

		return request;
	}

	protected abstract HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String url);

	@Override
	public String getUniqueIdentifier() {
		StringBuilder builder = new StringBuilder(url);

		if (postBody != null) {
			builder.append(postBody);
		} else if (parameters != null && parameters.size() > 0) {
			builder.append(URLEncodedUtils.format(ApacheUtils.toApacheNameValuePair(parameters), "ISO-8859-1"));
		}

		return builder.toString();
	}

	@Override
	protected void copyState(HttpRequest<Result> clone) {
		super.copyState(clone);

		// Parameters go into the clone's own list, though the pair objects themselves are shared.
		// The String and stream references are assigned directly.
		if (clone != null && clone instanceof ApacheEntityEnclosingRequest) {
			ApacheEntityEnclosingRequest<Result> clonedRequest = (ApacheEntityEnclosingRequest<Result>) clone;

			if (parameters != null) {
				if (clonedRequest.parameters == null) {
					clonedRequest.parameters = new ArrayList<NameValuePair>();
				}

				for (NameValuePair parameter : parameters) {
					clonedRequest.parameters.add(parameter);
				}
			}

			clonedRequest.postBody = postBody;
			clonedRequest.postBodyStream = postBodyStream;
		}
	}
}
