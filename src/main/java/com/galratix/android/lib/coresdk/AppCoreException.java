/*
 * Checked base exception that attaches key-value pairs to the usual message and cause. getParams
 * returns that array as passed: null only after the no-argument constructor, and empty when no
 * pairs were given.
 */
package com.galratix.android.lib.coresdk;

import android.util.Pair;

public class AppCoreException extends Exception {

	private Pair<String, ?>[] params = null;

	public AppCoreException() {
		super();
	}

	public AppCoreException(String message, Throwable cause, Pair<String, ?>... params) {
		super(message, cause);
		this.params = params;
	}

	public AppCoreException(String message, Pair<String, ?>... params) {
		this(message, null, params);
	}

	public AppCoreException(Throwable cause, Pair<String, ?>... params) {
		this(null, cause, params);
	}



	public Pair<String, ?>[] getParams() {
		return params;
	}
}
