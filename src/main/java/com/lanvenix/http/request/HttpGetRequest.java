package com.lanvenix.http.request;

/**
 * A GET request, as HttpGetRequestBuilder hands it out on either HTTP stack.
 */
public interface HttpGetRequest<Result> extends BaseHttpRequest<Result> {
}
