package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpPutRequest;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;

/**
 * Extends BaseHttpRequest providing the capabilities as performed by the Apache
 * Http interface HttpPut.
 * 
 * @param <Result> The resulting data type of parsing the data represented by
 *        this instance.
 */
public class ApacheHttpPutRequest<Result> extends ApacheEntityEnclosingRequest<Result> implements HttpPutRequest<Result> {
	public ApacheHttpPutRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);
	}

	@Override
	protected HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String url) {
		// The base class attaches the body entity to this PUT when building the request.
		return new HttpPut(url);
	}

	@Override
	public BaseHttpRequest<Result> cloneInstance(Context context) {
		// The clone is rebuilt from the URL and converter. copyState then copies headers,
		// parameters and body.
		ApacheHttpPutRequest<Result> clone = new ApacheHttpPutRequest<Result>(context, url, converter);

		copyState(clone);

		return clone;
	}
}
