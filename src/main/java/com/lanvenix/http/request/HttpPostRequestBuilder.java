/*
 * Keeps a single, swappable POST request factory. Each buildRequest call chooses between the
 * Apache and java.net implementations from HttpUtil.isUsingApacheHttp, passing the context, url
 * and converter through unchanged.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpPostRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpPostRequest;

public class HttpPostRequestBuilder {
  private static HttpPostRequestBuilder requestBuilder = new HttpPostRequestBuilder();
  
  public static synchronized HttpPostRequestBuilder getRequestBuilder() {
    return requestBuilder;
  }
  
  public static synchronized void setRequestBuilder(HttpPostRequestBuilder builder) {
    requestBuilder = builder;
  }
  
  /**
   * Protected, so outside code can only subclass; the subclass replaces the shared instance
   * through setRequestBuilder.
   */
  protected HttpPostRequestBuilder() {
  }
  
  public <T> HttpPostRequest<T> buildRequest(Context context, String url, IDataConverter<T> converter) {
    if (HttpUtil.isUsingApacheHttp()) {
      return new ApacheHttpPostRequest<T>(context, url, converter);
    } else {
      return new JavaNetHttpPostRequest<T>(context, url, converter);
    }
  }
}
