package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpDeleteRequest;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Extends BaseHttpRequest providing the capabilities as performed by the Apache
 * Http interface HttpDelete.
 * 
 * @param <Result> The resulting data type of parsing the data represented by
 *        this instance.
 */
public class ApacheHttpDeleteRequest<Result> extends ApacheHttpRequest<Result> implements HttpDeleteRequest<Result> {

	public ApacheHttpDeleteRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);

		// DELETE requests start with caching turned off.
		setUsingCache(false);
	}

	@Override
	protected HttpUriRequest buildHttpUriRequest(String url) {
		return new HttpDelete(url);
	}

	@Override
	public BaseHttpRequest<Result> cloneInstance(Context context) {
		// The clone is rebuilt from the URL and converter. copyState then brings over the headers
		// and the rest of the request state.
		ApacheHttpDeleteRequest<Result> clone = new ApacheHttpDeleteRequest<Result>(context, url, converter);

		copyState(clone);

		return clone;
	}
}
