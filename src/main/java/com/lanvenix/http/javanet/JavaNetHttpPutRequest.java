/*
 * Sets the HTTP method to PUT on top of JavaNetOutputRequest, which holds and writes the body.
 * cloneInstance rebuilds the connection for a new Context.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpPutRequest;

public class JavaNetHttpPutRequest<Result> extends JavaNetOutputRequest<Result> implements HttpPutRequest<Result>
{
	public JavaNetHttpPutRequest(final Context context, final String url,
			final IDataConverter<Result> converter)
	{
		super(context, url, converter);
	}

	@Override
	protected String getRequestMethodType()
	{
		return "PUT";
	}

	public BaseHttpRequest<Result> cloneInstance(final Context newContext) 
	{
		final JavaNetHttpPutRequest<Result> request = 
			new JavaNetHttpPutRequest<Result>(newContext, url, converter);
		// Also copies the parameters, String body and body stream onto the clone through the
		// parent's copyState.
		copyState(request);
		
		return request;
	}
}
