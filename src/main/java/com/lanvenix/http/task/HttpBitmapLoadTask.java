package com.lanvenix.http.task;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.BitmapCache;
import com.lanvenix.http.converter.BitmapConverter;
import com.lanvenix.http.request.BaseHttpRequest;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

/**
 * The goal for this task is to download an image from a URL and put it in an ImageView.
 */
public class HttpBitmapLoadTask extends HttpGetTask<Void, Bitmap>
{
	/**
	 * Resource id 0 is never a valid Android resource, so it means "show nothing" for the waiting
	 * and error images.
	 */
	public static final int NO_DISPLAY_RESOURCE_ID = 0;

	private final static String LOG_TAG = "HttpBitmapLoadTask";
	
	/**
	 * Static, so it switches the cache for every task in the process, both the lookup before
	 * loading and the store after.
	 */
	private static boolean usingBitmapCache = true;
	
	/**
	 * Weak, so a pending download does not keep the view, and the Activity behind it, alive.
	 */
	private final WeakReference<ImageView> viewRef;

	private final int waitingDrawableId;

	private final int errorDrawableId;
	
	public HttpBitmapLoadTask(String url, ImageView view)
	{
		this(url, view, NO_DISPLAY_RESOURCE_ID, NO_DISPLAY_RESOURCE_ID);
	}
	
	public HttpBitmapLoadTask(String url, ImageView view, int waitingDrawableId, int errorDrawableId)
	{
		this(url, view, waitingDrawableId, errorDrawableId, BitmapConverter.instance);
	}
	
	
	public HttpBitmapLoadTask(String url, ImageView view, BitmapConverter converter)
	{
		this(url, view, NO_DISPLAY_RESOURCE_ID, NO_DISPLAY_RESOURCE_ID, converter);
	}
	
	public HttpBitmapLoadTask(String url, ImageView view, int waitingDrawableId, int errorDrawableId, BitmapConverter converter)
	{
		super(view.getContext(), url, converter);
		
		viewRef = new WeakReference<ImageView>(view);
		
		this.waitingDrawableId = waitingDrawableId;
		this.errorDrawableId = errorDrawableId;
	}
	

	/**
	 * Static flag that allows turning off the bitmap cache.
	 */
	public static boolean isUsingBitmapCache()
	{
		return usingBitmapCache;
	}

	public static void setUsingBitmapCache(boolean useBitmapCache)
	{
		usingBitmapCache = useBitmapCache;
	}
	
	/**
	 * Executes the task on the {@link AsyncTask} thread pool executor where available, falling back
	 * to {@link AsyncTask#execute(Object...)} on older platform versions.
	 */	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final AsyncTask<Void, Void, Bitmap> executeOnThreadPool()
	{
		AsyncTask<Void, Void, Bitmap> taskInstance = this;
		
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// THREAD_POOL_EXECUTOR lets several images load in parallel; executeOnExecutor
				// exists only from API 11.
				taskInstance = this.executeOnExecutor(THREAD_POOL_EXECUTOR);
			}
			else
			{
				taskInstance = this.execute();
			}
		}
		catch (RejectedExecutionException e)
		{
			// The executor refused the task: report the error and show the error image instead.
			Log.w(LOG_TAG, "Bitmap load task was rejected by excecutor: " + this);

			// onPreExecute never ran here, so the error callback and image are handled directly.
			onError();
			
			ImageView view = getView();
			if (view != null)
			{
				// Remove the task currently attached to the view.
				HttpBitmapLoadTask oldTask = getCurrentBitmapTask(view);
				if (oldTask != null)
				{
					oldTask.clearViewRefAndCancelTask();
				}
				
				if (errorDrawableId != NO_DISPLAY_RESOURCE_ID)
				{
					view.setImageResource(errorDrawableId);
				}
			}
		}
		
		return taskInstance;
	}

	/**
	 * Retrieves the current view. May return null if the reference has been released.
	 */
	protected ImageView getView()
	{
		return viewRef != null ? viewRef.get() : null;
	}

	
	/**
	 * Detaches this task from its view and then cancels it.
	 */
	public final void clearViewRefAndCancelTask()
	{
		// Clearing the reference first makes getView() return null for this task, so it can no
		// longer touch the view.
		viewRef.clear();
		cancel(true);
	}
	
	public final static HttpBitmapLoadTask getCurrentBitmapTask(ImageView view)
	{
		// The tag holds a weak reference set in onPreExecute; it is null when no load is attached
		// or the task was collected.
		WeakReference<HttpBitmapLoadTask> currentLoaderRef = (WeakReference<HttpBitmapLoadTask>) view.getTag(R.id.HttpBitmapLoadId);
		return currentLoaderRef != null ? currentLoaderRef.get() : null;
	}
	
	protected void onPostBitmapCached(Bitmap bitmap)
	{
	}
	
	protected void onError()
	{
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		ImageView view = getView();
		if (view == null)
		{
			// The view has been released, so there is nothing to load into.
			cancel(true);
			return;
		}
		
		// Cancel a previous loader attached to the same view
		cancelLoadForViewIfNecessary(view);

		// Report an error the request already has
		BaseHttpRequest<Bitmap> request = getHttpRequest();
		if (request.getError() != null)
		{
			processError(view);
			cancel(true);
		}
		
		//If we are cancelled early on, don't execute anything more
		if (isCancelled())
		{ 
			// Also reached when the view was released, an earlier error was reported, or the same
			// URL is already loading into this view.
			return;
		}
		
		if (usingBitmapCache && request.isReadingCache())
		{
			Bitmap bitmap = BitmapCache.getSingleton().getBitmap(getUrl()); 
			if (bitmap != null)
			{
				// A cache hit leaves no task attached, so a later task finds nothing to cancel.
				view.setTag(R.id.HttpBitmapLoadId, null);
				view.setImageBitmap(bitmap);
				
				// Served from the cache, so the download is not needed.
				cancel(true);
				
				onPostBitmapCached(bitmap);
				return;
			}
		}
		
		/*
		Finally, attach the task to the view and show the 'waiting' image
		*/
		view.setTag(R.id.HttpBitmapLoadId, new WeakReference<HttpBitmapLoadTask>(this));
		
		//Set the waiting drawable if available
		if (waitingDrawableId != NO_DISPLAY_RESOURCE_ID)
		{
			view.setImageResource(waitingDrawableId);
		}
	}

	/**
	 * Cancels the task currently attached to the view, unless it is this one. If that task loads the
	 * same URL, this task is cancelled instead.
	 */
	private void cancelLoadForViewIfNecessary(ImageView view)
	{
		final HttpBitmapLoadTask currentLoader = getCurrentBitmapTask(view);
		
		if (currentLoader != null)
		{
			if (currentLoader == this)
			{
				return;
			}
			else if (currentLoader.getUrl().equals(getUrl()))
			{
				// The same URL is already being loaded into this view, so drop this task.
				clearViewRefAndCancelTask();
			}
			else
			{
				currentLoader.clearViewRefAndCancelTask();
			}
		}
	}
	
	/**
	 * Performs the bitmap replacement in the UI thread rather than in the background task.
	 * @param result
	 */
	@Override
	protected void onPostExecute(Bitmap result)
	{
		super.onPostExecute(result);

		// Add the bitmap into the cache
		BaseHttpRequest<Bitmap> request = getHttpRequest();
		// Stored even if the view has since been released, so a later load of the same URL hits
		// the cache.
		if (result != null && usingBitmapCache && request.isWritingCache())
		{
			BitmapCache.getSingleton().putBitmap(getUrl(), result, request.getMinimumExpirationInterval());
		}

		// Add the bitmap to the ImageView
		ImageView view = getView();
		
		// If the view is null, it has been released, so all we can do is stop here.
		if (view == null)
		{
			return;
		}
		
		// Detach this task from the view, then display the result
		view.setTag(R.id.HttpBitmapLoadId, null);
		
		// If we have an error, then deal with the icon for that.
		if (result == null)
		{
			processError(view);
			return;
		}
		
		view.setImageBitmap(result);
	}

	private void processError(ImageView view)
	{
		// A null result can arrive without an error; onError and the error image still follow.
		HttpError error = getError();
		if (error != null)
		{
			Log.e(LOG_TAG, error.toString());
			
			Throwable t = error.getCause();
			if (t != null)
			{
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
				{
					Log.v(LOG_TAG, "Unexpected exception:", t);
				}
			}
		}

		onError();
		
		if (errorDrawableId != NO_DISPLAY_RESOURCE_ID)
		{
			view.setImageResource(errorDrawableId);
		}
	}
}
