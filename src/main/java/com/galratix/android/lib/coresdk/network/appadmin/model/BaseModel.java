package com.galratix.android.lib.coresdk.network.appadmin.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

/**
 * Base class for the model of the AppAdmin API.
 *
 */
public class BaseModel {

	/** Result of the request, OK or NG. */
	public String result;

	/** AppAdmin is business error code to be returned if an API error. */
	@JsonColumn("error_code")
	public Integer errorCode;

	/** AppAdmin error messages to be returned if an API error. */
	@JsonColumn("error_message")
	public String errorMessage;
}
