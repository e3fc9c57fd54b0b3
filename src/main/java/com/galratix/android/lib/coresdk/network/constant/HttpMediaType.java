package com.galratix.android.lib.coresdk.network.constant;

/**
 * Media types for Accept and Content-Type.
 */
public enum HttpMediaType {
	JSON("application/json");

	private final String code;

	HttpMediaType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
