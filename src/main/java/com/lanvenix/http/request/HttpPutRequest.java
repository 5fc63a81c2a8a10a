package com.lanvenix.http.request;

/**
 * A PUT request, as HttpPutRequestBuilder hands it out on either HTTP stack.
 */
public interface HttpPutRequest<Result> extends BaseHttpRequest<Result> {
}
