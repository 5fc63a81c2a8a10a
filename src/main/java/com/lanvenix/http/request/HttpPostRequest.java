package com.lanvenix.http.request;

/**
 * A POST request, as HttpPostRequestBuilder hands it out on either HTTP stack.
 */
public interface HttpPostRequest<Result> extends BaseHttpRequest<Result> {
}
