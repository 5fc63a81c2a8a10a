package com.lanvenix.http.request;

/**
 * A DELETE request, as HttpDeleteRequestBuilder hands it out on either HTTP stack.
 */
public interface HttpDeleteRequest<Result> extends BaseHttpRequest<Result> {
}
