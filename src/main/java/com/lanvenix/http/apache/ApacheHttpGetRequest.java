package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpGetRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Extends BaseHttpRequest providing the capabilities as performed by the Apache
 * Http interface HttpGet.
 * 
 * @param <Result> The resulting data type of parsing the data represented by
 *        this instance.
 */
public class ApacheHttpGetRequest<Result> extends ApacheHttpRequest<Result> implements HttpGetRequest<Result> {

	public ApacheHttpGetRequest(Context context, String url, IDataConverter<Result> converter) {
		// Unlike the DELETE, POST and PUT requests, GET keeps the cache setting from the base
		// class.
		super(context, url, converter);
	}

	@Override
	protected HttpUriRequest buildHttpUriRequest(String url) {
		return new HttpGet(url);
	}

	@Override
	public BaseHttpRequest<Result> cloneInstance(Context context) {
		// The clone is rebuilt from the URL and converter. copyState then copies headers and the
		// other state.
		ApacheHttpGetRequest<Result> clone = new ApacheHttpGetRequest<Result>(context, url, converter);

		copyState(clone);

		return clone;
	}
}
