/*
 * Maps each request header constant to its spelling on the wire, e.g. ContentLength gives
 * "Content-Length" through getCode.
 */
package com.galratix.android.lib.coresdk.network.constant;

/**
 * Request header names.
 */
public enum HttpHeader {
	Accept("Accept"),
	Authorization("Authorization"),
	ContentLength("Content-Length"),
	ContentType("Content-Type"),
	Host("Host"),
	Connection("Connection");

	private final String code;

	HttpHeader(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
