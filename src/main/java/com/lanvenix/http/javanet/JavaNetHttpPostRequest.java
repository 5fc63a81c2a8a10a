/*
 * Sets the HTTP method to POST on top of JavaNetOutputRequest, which holds and writes the body.
 * cloneInstance rebuilds the connection for a new Context.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpPostRequest;

public class JavaNetHttpPostRequest<Result> extends JavaNetOutputRequest<Result> implements HttpPostRequest<Result>
{
	public JavaNetHttpPostRequest(final Context context, final String url,
			final IDataConverter<Result> converter)
	{
		super(context, url, converter);
	}

	@Override
	protected String getRequestMethodType()
	{
		return "POST";
	}

	public BaseHttpRequest<Result> cloneInstance(final Context newContext) 
	{
		final JavaNetHttpPostRequest<Result> request = 
			new JavaNetHttpPostRequest<Result>(newContext, url, converter);
		// Copies headers and base state, and from the parent class the parameters and body as
		// well.
		copyState(request);
		
		return request;
	}
}
