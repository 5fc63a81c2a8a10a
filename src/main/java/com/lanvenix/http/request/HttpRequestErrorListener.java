package com.lanvenix.http.request;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

/**
 * Takes over when a request gets a status that is not among its valid status codes. The request
 * passes itself, and what the listener returns is reported as its result.
 */
public interface HttpRequestErrorListener<Result> {
  /**
   * Called by the Apache HttpClient requests.
   */
  public Result onHandleBadResponseCode(BaseHttpRequest<Result> request, HttpResponse response);


  /**
   * Called by the java.net requests, before the connection's error stream is closed.
   */
  public Result onHandleBadResponseCode(BaseHttpRequest<Result> request, HttpURLConnection connection);
}
