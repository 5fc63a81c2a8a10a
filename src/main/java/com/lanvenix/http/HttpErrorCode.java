package com.lanvenix.http;

/**
 * What went wrong with a request, as reported by {@link HttpError#getErrorCode()}.
 */
public enum HttpErrorCode {
	INVALID_REQUEST,
	REQUEST_CANCELLED,
	EXCEPTION_WHILE_CONVERTING,
	NO_NETWORK,
	PROTOCOL_EXCEPTION,
	UNEXPECTED_HTTP_RESPONSE_STATUS
}
