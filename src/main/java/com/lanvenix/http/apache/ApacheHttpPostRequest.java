package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpPostRequest;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

/**
 * Extends BaseHttpRequest providing the capabilities as performed by the Apache
 * Http interface HttpPost.
 * 
 * @param <Result> The resulting data type of parsing the data represented by
 *        this instance.
 */
public class ApacheHttpPostRequest<Result> extends ApacheEntityEnclosingRequest<Result> implements HttpPostRequest<Result> {

	public ApacheHttpPostRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);
	}

	@Override
	protected HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String url) {
		// The base class attaches the body entity to this POST when building the request.
		return new HttpPost(url);
	}

	@Override
	public BaseHttpRequest<Result> cloneInstance(Context context) {
		// The clone is rebuilt from the URL and converter. copyState then copies headers,
		// parameters and body.
		ApacheHttpPostRequest<Result> clone = new ApacheHttpPostRequest<Result>(context, url, converter);

		copyState(clone);

		return clone;
	}
}
