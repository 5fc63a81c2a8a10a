/*
 * Runs a BaseHttpRequest on a background thread. The constructor gets the request from the
 * subclass through buildHttpRequest and then lets it adjust the request in configureHttpRequest.
 * While fetchResult runs, the task registers itself as the request's cancellation listener, so the
 * request can poll isCancelled. The getters read context, URL, converter and error straight from
 * the request.
 */
package com.lanvenix.http.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;

public abstract class BaseHttpTask<Progress, Result> extends AsyncTask<Void, Progress, Result> implements BaseHttpRequest.OnCheckCancellationListener
{
	private final BaseHttpRequest<Result> httpRequest;

	protected abstract BaseHttpRequest<Result> buildHttpRequest(Context context, String url, IDataConverter<Result> converter);
	
	protected void configureHttpRequest(BaseHttpRequest<Result> httpRequest)
	{
	}

	public BaseHttpTask(Context context, String url, IDataConverter<Result> converter)
	{
		// Both hooks run inside this constructor, before the subclass constructor body, so
		// subclass fields are still at their default values here.
		httpRequest = buildHttpRequest(context, url, converter);
		configureHttpRequest(httpRequest);
	}

	public final BaseHttpRequest<Result> getHttpRequest()
	{
		return httpRequest;
	}

	public final Context getContext()
	{
		return httpRequest.getContext();
	}

	public final String getUrl()
	{
		return httpRequest.getUrl();
	}
	
	public final IDataConverter<Result> getConverter()
	{
		return httpRequest.getConverter();
	}
	
	public final HttpError getError()
	{
		return httpRequest.getError();
	}

	@Override
	protected Result doInBackground(Void... params)
	{
		try
		{
			httpRequest.setOnCheckCancellationListener(this);
			return httpRequest.fetchResult();
		}
		finally
		{
			// The finally block unregisters the listener even if fetchResult throws.
			httpRequest.setOnCheckCancellationListener(null);
		}
	}
	
	@Override
	public boolean onCheckCancellation()
	{
		return isCancelled();
	}
	
}
