package com.galratix.android.lib.coresdk.network.openapi;

import android.content.Context;
import android.util.Base64;

import com.galratix.android.lib.coresdk.R;
import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.android.lib.coresdk.network.BaseApi;
import com.galratix.android.lib.coresdk.network.openapi.model.BaseModel;

/**
 * Base class for OpenAPI.
 *
 */
public abstract class BaseOpenApi<T extends BaseModel> extends BaseApi<OpenApiCallback<T>> {

	/** Client ID authentication has been issued to OpenAPI user. */
	protected String clientId;

	/** Client secret key authentication which is issued to OpenAPI user. */
	protected String clientSecret;

	/** Redirect URL registered in the OpenAPI. */
	protected String redirectUri;

	/**
	 * Constructor.
	 * @param context current application context
	 */
	public BaseOpenApi(Context context) {
		super(context);
		// Credentials are read once at construction and only change through the setters.
		this.clientId = ConfigProperty.CLIENT_ID.getValue(context);
		this.clientSecret = ConfigProperty.CLIENT_SECRET.getValue(context);
		this.redirectUri = ConfigProperty.REDIRECT_URI.getValue(context);
	}

	/**
	 * Get the URL of the request destination.
	 * @param resourceId for the object you want to create requests
	 * @return the target URL
	 */
	public String getUrl(int resourceId) {
		// The path is joined with no separator, so any slash must already be in one of the two
		// strings.
		String resPath = context.getResources().getString(R.string.url_openapi);
		return resPath + context.getResources().getString(resourceId);
	}

	/**
	 * Get a authentication information that was encoded.
	 * @return the authentication key
	 */
	public String getAuthKey() {
		// This is the Basic auth value, e.g. "id:secret" becomes "aWQ6c2VjcmV0". NO_WRAP keeps
		// line breaks out of the header, and a null id or secret becomes the text "null".
		String source = clientId + ":" + clientSecret;
		return Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSecretKey() {
		return clientSecret;
	}

	public void setSecretKey(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
}
