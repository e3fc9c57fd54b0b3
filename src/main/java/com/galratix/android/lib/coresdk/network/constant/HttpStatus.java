/*
 * Classifies an integer status code by half-open ranges. Codes such as 0, 1xx or 3xx fall into
 * none of the three classes.
 */
package com.galratix.android.lib.coresdk.network.constant;

/**
 * HTTP status classes.
 */
public final class HttpStatus {

	private HttpStatus() {
		throw new UnsupportedOperationException();
	}

	/** 2xx */
	public static boolean isSuccess(int code) {
		return 200 <= code && code < 300;
	}

	/** 4xx */
	public static boolean isClientError(int code) {
		return 400 <= code && code < 500;
	}

	/** 5xx */
	public static boolean isServerError(int code) {
		return 500 <= code && code < 600;
	}
}
