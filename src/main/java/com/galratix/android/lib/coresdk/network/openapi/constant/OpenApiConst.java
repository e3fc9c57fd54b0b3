package com.galratix.android.lib.coresdk.network.openapi.constant;

/**
 * Constants class for OpenAPI.
 *
 */
public class OpenApiConst {
	/** Response code at success. */
	public static final int RESPONSE_CODE_SUCCESS = 0;

	/**
	 * Private constructor.
	 */
	private OpenApiConst() {
		// Construction always throws; the class only holds constants.
		throw new UnsupportedOperationException();
	}
}
