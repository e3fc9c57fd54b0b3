package com.galratix.android.lib.coresdk.network.openapi.constant;

import java.util.Locale;

/**
 * Authentication method to be sent to the OpenAPI.
 *
 */
public enum GrantType {
	/** Token issued from an authorization code. */
	AUTHORIZATION_CODE,
	/** Password grant. */
	PASSWORD,
	/** Client credential grant. */
	CLIENT_CREDENTIAL,
	/** Token update of the access token. */
	REFRESH_TOKEN,
	/** Administrator grant. */
	ADMINISTRATOR,
	/** One-time code grant. */
	ONE_TIME_CODE,
	/** Access token issued from other direct authentication. */
	EXCHANGE_TOKEN;

	/**
	 * Returns the grant type name in lowercase.
	 */
	public String getCode() {
		// The lowercased constant name is the value sent, e.g. AUTHORIZATION_CODE becomes
		// "authorization_code", so renaming a constant changes the request.
		return name().toLowerCase(Locale.ROOT);
	}
}
