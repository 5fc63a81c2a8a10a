/*
 * Adds a request body to the java.net request base: form parameters, a String or an InputStream.
 * Mixing two of these kinds makes the setters throw IllegalStateException. isDoingOutput returns
 * true, so fetchResultFromNetwork calls writeRequest after connect and before reading the response
 * code. For form parameters and a String body, the byte length is fixed on the connection when the
 * body is set. Responses are never cached.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class JavaNetOutputRequest<Result> extends JavaNetHttpRequest<Result> 
{
	private List<NameValuePair> parameters = null;
	/**
	 * Also filled by setPostParameters with the encoded parameters, so a set of parameters blocks
	 * later String or stream bodies.
	 */
	private String postBody = null;
	private InputStream postBodyStream = null;
	
	public JavaNetOutputRequest(final Context context, final String url,
			final IDataConverter<Result> converter) 
	{
		super(context, url, converter);
	}
	
	@Override
	protected boolean isDoingOutput()
	{
		return true;
	}
	
	@Override
	protected boolean shouldUseCache()
	{
		return false;
	}

	
	@Override
	public final List<NameValuePair> getPostParameters() 
	{
		return parameters;
	}

	@Override
	public final void setPostParameters(final List<NameValuePair> parameters) 
	{
		// A null or empty list is ignored, and no header or body is set.
		if (parameters == null || parameters.isEmpty())
		{
			return;
		}
		
		// Checking postBody also rejects a second call to this method, because the first call
		// filled postBody.
		if (this.postBody != null || postBodyStream != null)
		{
			throw new IllegalStateException("Unable to set both parameters and post body");
		}
		
		this.parameters = parameters;
		
		//add the appropriate header Content-Type
		addHeader("Content-Type", "application/x-www-form-urlencoded");

		// The pairs ("a","1") and ("c",null) encode to "a=1&c=".
		this.postBody = JavaNetUtils.format(parameters, "ISO-8859-1");
		if (this.postBody != null)
		{
			// The length uses the same getBytes() call that writeRequest uses, so the declared
			// length matches the bytes written.
			urlConnection.setFixedLengthStreamingMode(this.postBody.getBytes().length);
		}
	}

	@Override
	public final void setPostBody(final String postBody) 
	{
		if (postBody == null || postBody.length() == 0)
		{
			return;
		}

		if (this.parameters != null)
		{
			throw new IllegalStateException("Unable to set both parameters and post body");
		}
		if (postBodyStream != null)
		{
			throw new IllegalStateException("Unable to set both String and InputStream post bodies");
		}

		// The Content-Type header must already be added through addHeader; getHeader reads it back
		// from the connection.
		final String contentType = getHeader("Content-Type");
		if (contentType == null || contentType.length() == 0)
		{
			throw new IllegalStateException("Must set Content-Type header prior to setting post body");
		}

		this.postBody = postBody;
		// A 5-character ASCII body fixes the length at 5 bytes.
		urlConnection.setFixedLengthStreamingMode(this.postBody.getBytes().length);
	}
	
	@Override
	public final void setPostBody(final InputStream postBodyStream)
	{
		if (this.parameters != null)
		{
			throw new IllegalStateException("Unable to set both parameters and post body");
		}
		if (this.postBody != null)
		{
			throw new IllegalStateException("Unable to set both String and InputStream post bodies");
		}

		final String contentType = getHeader("Content-Type");
		if (contentType == null || contentType.length() == 0)
		{
			throw new IllegalStateException("Must set Content-Type header prior to setting post body");
		}

		this.postBodyStream = postBodyStream;
	}

	@Override
	public final String getPostBody() 
	{
		return postBody;
	}

	@Override
	protected void writeRequest(final OutputStream os) throws IOException
	{
		//write the post body, or the post body stream
		if (postBody != null)
		{
			final byte [] bytes = postBody.getBytes();
			os.write(bytes, 0, bytes.length);
		}
		else if (postBodyStream != null)
		{
			// The stream is copied to the connection with DataUtils.copyBytes.
			DataUtils.copyBytes(postBodyStream, os);
		}
		
		os.flush();
		// The output stream is closed here, before fetchResultFromNetwork reads the response code.
		os.close();
	}

	@Override
	public String getUniqueIdentifier() 
	{
		// The identifier is the URL with the String or encoded-parameter body appended, so the
		// same URL with different bodies gets different identifiers. A stream body is not
		// included.
		final StringBuilder builder = new StringBuilder(url);
		if (postBody != null)
		{
			builder.append(postBody);
		}
		return builder.toString();
	}
	
	@Override
	protected void copyState(final HttpRequest<Result> target)
	{
		super.copyState(target);
		
		// A target that is not an output request keeps only the headers and base state.
		if (target == null || !(target instanceof JavaNetOutputRequest))
		{
			return;
		}
		
		final JavaNetOutputRequest<Result> that = (JavaNetOutputRequest<Result>) target;
		
		if (parameters != null)
		{
			if (that.parameters == null)
			{
				that.parameters = new ArrayList<NameValuePair>();
			}
			// The parameters are appended to any list the target already has, and the same
			// NameValuePair objects are used.
			for (final NameValuePair parameter : parameters)
			{
				that.parameters.add(parameter);
			}
		}
		that.postBody = postBody;
		// The same InputStream object is shared between the source and the clone.
		that.postBodyStream = postBodyStream;
	}
}
