/*
 * Runs a GET in the background through BaseHttpTask: the constructor hands context, url and
 * converter to the base class, and buildHttpRequest turns them into a request from the shared GET
 * builder.
 */
package com.lanvenix.http.task;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpGetRequestBuilder;

/**
 * Fetches and converts a url with a GET request in the background.
 */
public class HttpGetTask<Progress, Result> extends BaseHttpTask<Progress, Result>
{
	public HttpGetTask(Context context, String url, IDataConverter<Result> converter)
	{
		super(context, url, converter);
	}

	@Override
	protected BaseHttpRequest<Result> buildHttpRequest(Context context, String url, IDataConverter<Result> converter)
	{
		return HttpGetRequestBuilder.getRequestBuilder().buildRequest(context, url, converter);
	}
}
