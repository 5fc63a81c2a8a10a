/*
 * Reads a file from the app's assets folder on a background thread and turns it into a Result with
 * the given converter. Any converter exception is stored as an HttpError and the task returns
 * null, so callers check getError after a null result.
 */
package com.lanvenix.http.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.cache.AssetData;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;

/**
 * The goal for this task is read an asset file from the 'assets' folder and convert it.
 */
public class AssetLoadTask<Params, Progress, Result> extends AsyncTask<Params,Progress,Result>
{
	private final Context context;

	private final String fileName;
	
	private final IDataConverter<Result> converter;
	
	private HttpError error;

	
	public AssetLoadTask(Context context, String fileName, IDataConverter<Result> converter)
	{
		// Keeps the application context instead of the one passed in, so the task does not hold a
		// shorter-lived context such as an Activity.
		this.context = context.getApplicationContext();
		this.fileName = fileName;
		this.converter = converter;
	}

	public Context getContext()
	{
		return context;
	}

	public String getFileName()
	{
		return fileName;
	}
	
	public HttpError getError()
	{
		return error;
	}

	protected void setError(HttpError error)
	{
		this.error = error;
	}

	@Override
	protected Result doInBackground(Params... params)
	{
		// A task cancelled before it starts returns null without opening the asset.
		if (isCancelled())
		{
			return null;
		}
		
		Data data = new AssetData(fileName, context, "text", "UTF-8");
		try
		{
			return converter.convert(data);
		}
		catch (Exception e)
		{
			// The error stays set and is never cleared, so getError reports it after the null
			// result.
			error = new HttpError(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, e.getMessage(), e); 
		}
		
		return null;
	}
}
