package com.galratix.android.lib.coresdk.network.openapi;

import android.content.Context;

import com.galratix.android.lib.coresdk.R;
import com.galratix.android.lib.coresdk.network.HttpRequest;
import com.galratix.android.lib.coresdk.network.HttpRequestBuilder;
import com.galratix.android.lib.coresdk.network.constant.HttpMediaType;
import com.galratix.android.lib.coresdk.network.openapi.constant.GrantType;
import com.galratix.android.lib.coresdk.network.openapi.model.InputToken;
import com.galratix.android.lib.coresdk.network.openapi.model.Token;

/**
 * OpenAPI use when issuing an access token Web call process.
 *
 */
public class TokenApi extends BaseOpenApi<Token> {

	/** Authentication method which were supplied with an access token. */
	private GrantType grantType;

	/** Authorization code. */
	private String code;

	/** Personal authentication information. */
	private String token;

	/**
	 * Constructor.
	 * @param context current application context
	 */
	public TokenApi(Context context) {
		super(context);
	}

	/**
	 * Configure the authentication method type to authorization code
	 * in order to the token using the authorization code.
	 * @param code authorization code
	 */
	public void useAuthorizationToken(String code) {
		// code and token are separate fields, so switching grants leaves the old value stored, but
		// createInput reads only the field matching the current grant.
		this.grantType = GrantType.AUTHORIZATION_CODE;
		this.code = code;
	}

	/**
	 * Configure the authentication method type to personal authentication
	 * token in order to the token using personal authenticate.
	 * @param token personal authenticate code
	 */
	public void useExchangeToken(String token) {
		// Exchange and refresh grants share the token field, so the later call overwrites the
		// earlier value.
		this.grantType = GrantType.EXCHANGE_TOKEN;
		this.token = token;
	}

	/**
	 * Configure the authentication method type in order to updating the token
	 * that has account expired. Set personal authentication token
	 * to the refresh token.
	 * @param token refresh token
	 */
	public void useRefreshToken(String token) {
		this.grantType = GrantType.REFRESH_TOKEN;
		this.token = token;
	}

	/* (非 Javadoc)
	 * @see com.galratix.android.lib.coresdk.network.BaseApi#createRequest()
	 */
	@Override
	protected HttpRequest createRequest() {
		InputToken input = createInput();
		// This is a JSON POST to the token path, authenticated with Basic auth built from the
		// client id and secret.
		return new HttpRequestBuilder().post()
				.url(getUrl(R.string.path_openapi_connect_token))
				.authorizationBasic(getAuthKey())
				.accept(HttpMediaType.JSON)
				.contentType(HttpMediaType.JSON)
				.jsonBody(input)
				.build();
	}

	/**
	 * Create the authentication information model class in order to
	 * pass in the request body.
	 * @return model class to build the authentication information
	 */
	private InputToken createInput() {
		InputToken input = new InputToken();
		// A grant type must be set before the request is built; if it is null, getCode throws
		// NullPointerException.
		input.grantType = grantType.getCode();
		// PASSWORD, CLIENT_CREDENTIAL, ADMINISTRATOR and ONE_TIME_CODE match no case, so only the
		// grant type is filled in.
		switch(grantType) {
			case AUTHORIZATION_CODE:
				input.code = this.code;
				// The redirect URI is sent only with the authorization code grant.
				input.redirectUri = redirectUri;
				break;
			case EXCHANGE_TOKEN:
				input.accessToken = this.token;
				break;
			case REFRESH_TOKEN:
				input.refreshToken = this.token;
				break;
		}
		return input;
	}

	public GrantType getGrantType() {
		return grantType;
	}

	public void setGrantType(GrantType grantType) {
		this.grantType = grantType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
