/*
 * Offers one process-wide PUT request factory that tests or callers can replace. buildRequest
 * reads HttpUtil.isUsingApacheHttp per call to pick the Apache or java.net request class.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpPutRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpPutRequest;

public class HttpPutRequestBuilder {
  private static HttpPutRequestBuilder requestBuilder = new HttpPutRequestBuilder();
  
  
  public static synchronized HttpPutRequestBuilder getRequestBuilder() {
    return requestBuilder;
  }
  

  public static synchronized void setRequestBuilder(HttpPutRequestBuilder builder) {
    requestBuilder = builder;
  }
  
  
  protected HttpPutRequestBuilder() {
  }
  
  
  /**
   * The flag is read here rather than cached, so changing it later affects only requests built
   * afterwards.
   */
  public <T> HttpPutRequest<T> buildRequest(Context context, String url, IDataConverter<T> converter) {
    if (HttpUtil.isUsingApacheHttp()) {
      return new ApacheHttpPutRequest<T>(context, url, converter);
    } else {
      return new JavaNetHttpPutRequest<T>(context, url, converter);
    }
  }
}
