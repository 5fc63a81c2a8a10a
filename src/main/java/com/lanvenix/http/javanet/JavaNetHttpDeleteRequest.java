/*
 * Configures the java.net request base for an HTTP DELETE, which sends no request body and caches
 * no responses. The base constructor reads these overrides while it builds the connection, so each
 * one returns a constant. cloneInstance builds a fresh connection for another Context before
 * copying state onto it.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpDeleteRequest;

public class JavaNetHttpDeleteRequest<Result> extends JavaNetHttpRequest<Result> implements HttpDeleteRequest<Result>
{
	public JavaNetHttpDeleteRequest(final Context context, final String url, final IDataConverter<Result> converter)
	{
		super(context, url, converter);
	}
	
	/**
	 * Returning false means fetchResultFromNetwork never calls writeRequest for this request.
	 */
	@Override
	protected boolean isDoingOutput()
	{
		return false;
	}
	
	@Override
	protected String getRequestMethodType()
	{
		return "DELETE";
	}
	
	@Override
	protected boolean shouldUseCache()
	{
		return false;
	}
	
	public BaseHttpRequest<Result> cloneInstance(final Context newContext) 
	{
		final JavaNetHttpDeleteRequest<Result> request = new JavaNetHttpDeleteRequest<Result>(newContext, url, converter);
		// Copies the base state, including each header given to addHeader, which is re-added to
		// the new connection.
		copyState(request);
		return request;
	}
}
