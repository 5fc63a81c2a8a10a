/*
 * Gives one replaceable factory for GET requests. buildRequest asks HttpUtil.isUsingApacheHttp
 * each time it runs and returns either the Apache or the java.net request for the same arguments.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpGetRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpGetRequest;

public class HttpGetRequestBuilder {

  private static HttpGetRequestBuilder requestBuilder = new HttpGetRequestBuilder();
  
  
  public static synchronized HttpGetRequestBuilder getRequestBuilder() {
    return requestBuilder;
  }
  
  
  /**
   * Both accessors are synchronized on the class, so a reader sees either the old builder or the
   * new one; a null passed here is stored as given.
   */
  public static synchronized void setRequestBuilder(HttpGetRequestBuilder builder) {
    requestBuilder = builder;
  }
  
  
  protected HttpGetRequestBuilder() {
  }
  
  
  public <T> HttpGetRequest<T> buildRequest(Context context, String url, IDataConverter<T> converter) {
    if (HttpUtil.isUsingApacheHttp()) {
      return new ApacheHttpGetRequest<T>(context, url, converter);
    } else {
      return new JavaNetHttpGetRequest<T>(context, url, converter);
    }
  }
}
