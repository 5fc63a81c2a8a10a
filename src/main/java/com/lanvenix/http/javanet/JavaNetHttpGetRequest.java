/*
 * Configures the java.net request base for an HTTP GET, with no request body and with responses
 * that may be cached. cloneInstance makes a new request with the same URL and converter for
 * another Context, then copies headers and base state onto it.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpGetRequest;

public class JavaNetHttpGetRequest<Result> extends JavaNetHttpRequest<Result> implements HttpGetRequest<Result>{

	public JavaNetHttpGetRequest(final Context context, final String url, final IDataConverter<Result> converter)
	{
		super(context, url, converter);
	}
	
	@Override
	protected boolean isDoingOutput()
	{
		return false;
	}
	
	@Override
	protected String getRequestMethodType()
	{
		return "GET";
	}

	/**
	 * Because this is true, the base constructor calls setUsingCache(true), and the response goes
	 * through writeToCache with an expiry that Cache-Control or Expires can shorten.
	 */
	@Override
	protected boolean shouldUseCache()
	{
		return true;
	}

	public BaseHttpRequest<Result> cloneInstance(final Context newContext) 
	{
		final JavaNetHttpGetRequest<Result> request = new JavaNetHttpGetRequest<Result>(newContext, url, converter);
		copyState(request);
		return request;
	}
}
