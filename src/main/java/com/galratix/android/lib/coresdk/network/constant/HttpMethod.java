package com.galratix.android.lib.coresdk.network.constant;

import java.util.Locale;

/**
 * HTTP method of request.
 *
 */
public enum HttpMethod {

	/** The GET method. */
	GET(false, true),

	/** The POST method. */
	POST(true, true),

	/** The PUT method. */
	PUT(true, false),

	/** The DELETE method. */
	DELETE(true, false),

	/** The OPTIONS method. */
	OPTIONS(false, false),

	/** The HEAD method. */
	HEAD(false, false),

	/** The TRACE method. */
	TRACE(false, true);

	/** Whether you want to use for output. */
	private boolean doOutput;

	/** Whether you want to use for input. */
	private boolean doInput;

	/**
	 * Constructor.
	 * @param doOutput whether having body
	 * @param doInput whether having response
	 */
	private HttpMethod(boolean doOutput, boolean doInput) {
		// doOutput marks methods that send a request body, and doInput marks those whose response
		// is read.
		this.doOutput = doOutput;
		this.doInput = doInput;
	}

	/**
	 * Return whether you want to use for output.
	 * @return true if you're targeting for output
	 */
	public boolean isDoOutput() {
		return doOutput;
	}

	/**
	 * Return whether you want to use for input.
	 * @return true if you're targeting for input
	 */
	public boolean isDoInput() {
		return doInput;
	}

	/**
	 * Returns the HttpMethod of the specified HTTP method name.
	 * @param value the name of the HTTP method
	 * @return the specified HttpMethod, or null if there is no corresponding HttpMethod
	 */
	public static HttpMethod getHttpMethod(String value) {
		// Matching ignores case, so "post" and "POST" both give POST. An unknown name returns
		// null, and a null value throws NullPointerException.
		String methodName = value.toLowerCase(Locale.ROOT);
		for (HttpMethod method : HttpMethod.values()) {
			if (method.name().toLowerCase(Locale.ROOT).equals(methodName)) {
				return method;
			}
		}
		return null;
	}
}
