/*
 * Names each configuration entry by its property key. getValue looks that key up, on every call,
 * in the configuration that PropertyUtil returns for the given context.
 */
package com.galratix.android.lib.coresdk.constant;

import android.content.Context;

import com.galratix.android.lib.coresdk.utility.PropertyUtil;

public enum ConfigProperty {
	/**
	 * HttpConnection parses the two timeouts as integer milliseconds and reads ssl.ignore with
	 * Boolean.parseBoolean.
	 */
	NETWORK_TIMEOUT_CONNECT("network.timeout.connect"),
	NETWORK_TIMEOUT_READ("network.timeout.read"),
	NETWORK_SSL_IGNORE("network.ssl.ignore"),

	LOG_LEVEL("log.level"),

	APP_ADMIN_ID("appadmin.id"),
	APP_ADMIN_KEY("appadmin.key"),
	NTPF_ID("ntpf.id"),
	NTPF_KEY("ntpf.key"),
	CLIENT_ID("clientId"),
	CLIENT_SECRET("clientSecret"),
	REDIRECT_URI("redirectUri"),
	SECRET_KEY("secretKey"),
	;

	private String key;

	ConfigProperty(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getValue(Context context) {
		return PropertyUtil.getConfig(context).getProperty(getKey());
	}

}
