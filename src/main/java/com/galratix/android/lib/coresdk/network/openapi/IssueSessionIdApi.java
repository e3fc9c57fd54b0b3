package com.galratix.android.lib.coresdk.network.openapi;

import android.content.Context;

import com.galratix.android.lib.coresdk.R;
import com.galratix.android.lib.coresdk.network.HttpRequest;
import com.galratix.android.lib.coresdk.network.HttpRequestBuilder;
import com.galratix.android.lib.coresdk.network.constant.HttpMediaType;
import com.galratix.android.lib.coresdk.network.openapi.model.InputIssueSessionId;
import com.galratix.android.lib.coresdk.network.openapi.model.IssueSessionId;

/**
 * OpenAPI Web call that issues the session (secure id and unique id) of a logged-in user.
 *
 */
public class IssueSessionIdApi extends BaseOpenApi<IssueSessionId> {

	/** User whose session is issued. */
	private String userId;

	/** Access token of that user. */
	private String accessToken;

	/**
	 * Constructor.
	 * @param context current application context
	 */
	public IssueSessionIdApi(Context context) {
		super(context);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/* (非 Javadoc)
	 * @see com.galratix.android.lib.coresdk.network.BaseApi#createRequest()
	 */
	@Override
	protected HttpRequest createRequest() {
		InputIssueSessionId input = new InputIssueSessionId();
		input.userId = userId;
		// This is a JSON POST to the session path, authenticated with the user's access token.
		return new HttpRequestBuilder().post()
				.url(getUrl(R.string.path_openapi_issue_session_id))
				.authorizationBearer(accessToken)
				.accept(HttpMediaType.JSON)
				.contentType(HttpMediaType.JSON)
				.jsonBody(input)
				.build();
	}
}
