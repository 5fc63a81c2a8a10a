/*
 * Holds one shared DELETE request factory reached through getRequestBuilder. buildRequest checks
 * HttpUtil.isUsingApacheHttp on every call and returns the Apache or java.net request built from
 * the same context, url and converter.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpDeleteRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpDeleteRequest;

public class HttpDeleteRequestBuilder {
  private static HttpDeleteRequestBuilder requestBuilder = new HttpDeleteRequestBuilder();
  
  public static synchronized HttpDeleteRequestBuilder getRequestBuilder() {
    return requestBuilder;
  }
  
  public static synchronized void setRequestBuilder(HttpDeleteRequestBuilder builder) {
    requestBuilder = builder;
  }
  
  /**
   * Protected, so a subclass can be installed with setRequestBuilder, which changes what every
   * later getRequestBuilder caller builds.
   */
  protected HttpDeleteRequestBuilder() {
  }
  
  public <T> HttpDeleteRequest<T> buildRequest(Context context, String url, IDataConverter<T> converter) {
    if (HttpUtil.isUsingApacheHttp()) {
      return new ApacheHttpDeleteRequest<T>(context, url, converter);
    } else {
      return new JavaNetHttpDeleteRequest<T>(context, url, converter);
    }
  }
}
