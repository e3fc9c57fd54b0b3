/*
 * Base class for API calls. A subclass supplies the base URI, adds its path and query in
 * buildEndpoint, provides the JSON body and parses the reply. execute runs these steps in order:
 * it builds the URI, creates the request from the api with the current method, attaches the JSON
 * body only for POST or PUT, sends it synchronously through the api's signing client, and hands
 * the response to getDmmResponse. The method defaults to GET, and a subclass changes it with
 * setMethod before execute.
 */
package com.galratix.asdk.api;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.core.api.values.IHttpRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * DMM APIへのリクエストの基底クラスです。execute は同期で通信するため、ワーカースレッドから呼び出してください。
 */
public abstract class DmmRequest<T extends DmmResponse<?>> {

	private final DmmApi api;
	private String method = "GET";

	protected DmmRequest(DmmApi api) {
		this.api = api;
	}

	public DmmApi getApi() {
		return api;
	}

	public String getMethod() {
		return method;
	}

	protected void setMethod(String method) {
		this.method = method;
	}

	protected JsonEncoder getJsonEncoder() {
		return new JsonEncoder();
	}

	protected abstract Uri.Builder getBaseUri();

	protected abstract void buildEndpoint(Uri.Builder builder);

	protected abstract String getJson();

	protected abstract T getDmmResponse(IHttpResponse response, Context context) throws IOException;

	/**
	 * POST / PUT の本文として getJson() を JSON で設定します。
	 */
	protected void preparePostOrPutRequest(IHttpRequest request) throws UnsupportedEncodingException {
		request.setBody(getJson(), "application/json; charset=UTF-8");
	}

	/**
	 * リクエストを送信し、レスポンスを返します。
	 * @param context Context (null可)
	 * @throws IOException 通信エラー
	 */
	public T execute(Context context) throws IOException {
		Uri.Builder builder = getBaseUri();
		buildEndpoint(builder);
		IHttpRequest request = api.newHttpRequest(method, builder.build().toString());
		// The comparison is case-sensitive, so a method set as "post" gets no body.
		if ("POST".equals(method) || "PUT".equals(method)) {
			preparePostOrPutRequest(request);
		}
		// The request object itself is passed to the client along with the HTTP request.
		return getDmmResponse(api.getHttpClient().execute(request, this), context);
	}

	/**
	 * JSONへの変換。値がnullの項目もnullとして出力します。
	 */
	protected static class JsonEncoder {
		/**
		 * serializeNulls makes a null field appear as "key":null rather than being left out.
		 */
		private final Gson gson = new GsonBuilder().serializeNulls().create();

		public String format(Object object) {
			return gson.toJson(object);
		}
	}
}
