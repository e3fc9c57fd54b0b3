package com.galratix.android.lib.coresdk.network.appadmin;

/**
 * Constants class for AppAdmin API.
 *
 */
public class AppAdminConst {

	/** AppAdmin API success object return one. */
	public static final String RESULT_OK = "OK";

	/** AppAdmin API failure object return one. */
	public static final String RESULT_NG = "NG";

	/** Valid time limit. */
	public static final int TIMING_TYPE_PERIOD = 1;

	/** Effective number of times. */
	public static final int TIMING_TYPE_COUNT = 0;

	/** Operating system Android. */
	public static final int OS_ANDROID = 0;

	/** Operating system iOS. */
	public static final int OS_IOS = 1;

	/** Enabled. */
	public static final int STATUS_ENABLE = 1;

	/** Disabled. */
	public static final int STATUS_DISABLE = 0;

	/** Official. */
	public static final int OFFICIAL_FLAG_OFFICIAL = 0;

	/** unofficial. */
	public static final int OFFICIAL_FLAG_UNOFFICIAL = 1;

	/**
	 * Private constructor.
	 */
	private AppAdminConst() {
		// Instantiation always throws, so this class is only a holder of constants and even a
		// reflective constructor call fails.
		throw new UnsupportedOperationException();
	}
}
