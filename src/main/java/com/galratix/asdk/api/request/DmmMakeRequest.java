/*
 * Sends a GET to the social API host's /gadgets/makeRequest endpoint, with the callback URL,
 * form-encoded post data, OAuth token and secret, and an st value in the query string. Callers set
 * callbackUrl, postData and st through the setters before calling execute. execute first refreshes
 * st through a DmmApiUserStRequest once the stored update time is 30 minutes or more old, and
 * saves the new st and time in core settings. It then builds the URL into the url field, runs it
 * with the request API's HTTP client and wraps the reply in a DmmMakeResponse.
 */
package com.galratix.asdk.api.request;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmRequest;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.response.DmmMakeResponse;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.api.request.DmmApiUserStRequest;
import com.galratix.asdk.core.api.response.DmmApiUserStResponse;
import com.galratix.asdk.core.api.values.IHttpRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * IDFでメッセージ送信をするリクエストクラスです。
 */
public class DmmMakeRequest extends DmmRequest<DmmMakeResponse> {

	// 30 Min
	private static final long ST_LIMIT_TIME = 30 * 60 * 1000;

	/**
	 * Post対象URL
	 */
	private String callbackUrl;
	/**
	 * Post対象
	 */
	private HashMap<String, String> postData;
	/**
	 * 取得したIDF
	 */
	private String st;
	/**
	 * リクエスト実行用URL
	 */
	private String url;

	/**
	 * DmmApiを受け取るコンストラクタです。
	 * @param dmmApi DmmApi
	 */
	public DmmMakeRequest(DmmApi dmmApi) {
		super(dmmApi);
	}

	/* (非 Javadoc)
	 * @see com.galratix.asdk.api.DmmRequest#getDmmResponse(com.galratix.asdk.core.api.values.IHttpResponse, android.content.Context)
	 */
	@Override
	protected DmmMakeResponse getDmmResponse(IHttpResponse response, Context context) {
		try {
			// An IOException while reading the reply is rethrown as an unchecked RuntimeException,
			// so it still leaves execute.
			return new DmmMakeResponse(this, response);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/* (非 Javadoc)
	 * @see com.galratix.asdk.api.DmmRequest#preparePostOrPutRequest(com.galratix.asdk.core.api.values.IHttpRequest)
	 */
	@Override
	protected void preparePostOrPutRequest(IHttpRequest request) throws UnsupportedEncodingException {
	}

	/* (非 Javadoc)
	 * @see com.galratix.asdk.api.DmmRequest#buildEndpoint(android.net.Uri.Builder)
	 */
	@Override
	protected void buildEndpoint(Uri.Builder builder) {
		// Works on its own builder from getBaseUri rather than the one passed in, and the result
		// goes to the url field, not back to the caller's builder.
		Uri.Builder baseBuilder = getBaseUri();

		baseBuilder.appendPath("makeRequest");
		baseBuilder.appendQueryParameter("url", this.callbackUrl);
		// The request itself is a GET. The POST to callbackUrl is described by the httpMethod,
		// headers and postData parameters.
		baseBuilder.appendQueryParameter("httpMethod", "POST");
		baseBuilder.appendQueryParameter("headers", "application/x-www-form-urlencoded");
		String postDataStr = "";
		// setPostData must be called first, because a null map throws here. Each key and value is
		// encoded and the pairs are joined, e.g. {a=1, b=x&y} gives "a=1&b=x%26y" in HashMap order,
		// which is not fixed. appendQueryParameter then encodes the whole string once. An empty map
		// sends postData as "".
		for (Map.Entry<String, String> entry : postData.entrySet()) {
			postDataStr += (Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue()));
			postDataStr += "&";
		}
		// 最後の"&"は除去
		if (postDataStr.endsWith("&")) {
			StringBuffer tmp = new StringBuffer(postDataStr);
			postDataStr = tmp.deleteCharAt(postDataStr.lastIndexOf("&")).toString();
		}
		baseBuilder.appendQueryParameter("postData", postDataStr);
		baseBuilder.appendQueryParameter("authz", "signed");
		baseBuilder.appendQueryParameter("contentType", "JSON");
		baseBuilder.appendQueryParameter("numEntries", "3");
		baseBuilder.appendQueryParameter("getSummaries", "false");
		baseBuilder.appendQueryParameter("signOwner", "true");
		baseBuilder.appendQueryParameter("signViewer", "true");
		baseBuilder.appendQueryParameter("container", "dmm");
		baseBuilder.appendQueryParameter("bypassSpecCache", "");
		baseBuilder.appendQueryParameter("getFullHeaders", "false");
		baseBuilder.appendQueryParameter("OAUTH_REQUEST_TOKEN", DmmSdkCore.getToken());
		baseBuilder.appendQueryParameter("OAUTH_REQUEST_TOKEN_SECRET", DmmSdkCore.getTokenSecret());
		// The public key parameter is added only when settings hold one.
		if (DmmSdk.getSettings().getPublicKey() != null) {
			baseBuilder.appendQueryParameter("OAUTH_SIGNATURE_PUBLICKEY", DmmSdk.getSettings().getPublicKey());
		}

		// st is appended after toString, so it bypasses the builder's query encoding and is sent
		// exactly as stored.
		this.url = baseBuilder.toString();
		this.url += "&st=" + this.st;
	}
	
	/* (非 Javadoc)
	 * @see com.galratix.asdk.api.DmmRequest#getBaseUri()
	 */
	@Override
	protected Uri.Builder getBaseUri() {
		Uri.Builder builder = new Uri.Builder();
		// テスト時はhttpでアクセス
		if ("sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())) {
			builder.scheme("http");
		} else {
			builder.scheme("https");
		}
		// Together with the appended path, the endpoint becomes /gadgets/makeRequest on the social
		// API host.
		builder.authority(DmmSdkCore.getSocialApiEndpoints().getHost());
		builder.path("/gadgets/");
		return builder;
	}

	@Override
	protected String getJson() {
		// No JSON body is used, because the whole payload travels in the query string.
		return null;
	}

	/* (非 Javadoc)
	 * @see com.galratix.asdk.api.DmmRequest#execute(android.content.Context)
	 */
	@Override
	public DmmMakeResponse execute(Context context) throws IOException {
		// Refreshes when checkStLimit is false. After an update at time t, a call at t+29 minutes
		// reuses st, while a call at t+30 minutes or later fetches a new one.
		if (!checkStLimit()) {
			DmmApiUserStRequest stRequest = new DmmApiUserStRequest(DmmApi.getBatchApi());
			stRequest.setExploitId(DmmSdkCore.getSettings().getUniqueId());
			stRequest.setAppId(DmmSdk.getSettings().getAppId());
			// The st request is run with a null context.
			DmmApiUserStResponse stResponse = stRequest.execute(null);
			// On failure, settings stay unchanged and this.st keeps the value given to setSt.
			if (stResponse.isSuccess()) {
				Log.d("com.galratix.asdk.api", "st update");
				// Saving the new update time in shared settings lets the next checkStLimit see a
				// fresh window, so later requests skip the refresh for 30 minutes.
				DmmSdkCore.getSettings().setSt(stResponse.getSt());
				DmmSdkCore.getSettings().setStUpdateTime(new Date());
				this.st = stResponse.getSt();
			}
		}
		// Must run after the refresh, because buildEndpoint appends this.st to the URL.
		buildEndpoint(getBaseUri());
		DmmApi dmmRequestApi = DmmApi.getRequestApi();
		// URLにはトークン類が含まれるため、ログにはPost先URLのみ出力する
		Log.d("com.galratix.asdk.api", "[make request] " + this.callbackUrl);
		IHttpRequest httpRequest = dmmRequestApi.newHttpRequest("GET", this.url);
		IHttpResponse httpResponse = dmmRequestApi.getHttpClient().execute(httpRequest, this);
		return getDmmResponse(httpResponse, context);
	}

	/**
	 * idf取得制限チェック
	 * @return true: 更新不要、 false: 更新必要
	 */
	private boolean checkStLimit() {
		// Requires a stored update time, since getTime is called on it directly.
		Date stUpdateTime = new Date(DmmSdkCore.getSettings().getStUpdateTime().getTime() + ST_LIMIT_TIME);
		Date currentTime = new Date();
		// True only while the current time is strictly before the update time plus 30 minutes, and
		// equal times count as expired.
		return currentTime.compareTo(stUpdateTime) < 0;
	}

	/**
	 * Post先URLを設定します。
	 * @param callbackUrl Post先URL
	 */
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	/**
	 * Postするデータを設定します。
	 * @param postData Postするデータ
	 */
	public void setPostData(HashMap<String, String> postData) {
		this.postData = postData;
	}

	/**
	 * 取得したIDFを設定します。
	 * @param st 取得したIDF
	 */
	public void setSt(String st) {
		this.st = st;
	}
}
