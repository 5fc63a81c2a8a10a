package com.lanvenix.http;

/**
 * The error a request or task records instead of throwing: a code, a message and, where an
 * exception caused it, that exception.
 */
public class HttpError {
	private final HttpErrorCode errorCode;

	private final String message;

	private final Throwable cause;

	public HttpError(HttpErrorCode errorCode, String message) {
		this(errorCode, message, null);
	}

	public HttpError(HttpErrorCode errorCode, String message, Throwable cause) {
		this.errorCode = errorCode;
		this.message = message;
		this.cause = cause;
	}

	/**
	 * Lets a caller tell NO_NETWORK from the rest, for example to pick the no-network or the
	 * no-data dialog.
	 */
	public HttpErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the exception behind this error, or null when there was none.
	 */
	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return "HttpError [" + errorCode + "]: " + message;
	}
}
