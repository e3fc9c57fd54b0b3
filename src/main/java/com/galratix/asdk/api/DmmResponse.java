/*
 * Base for API responses. The constructor copies the API and request, records the HTTP status and
 * reads the body. When the status is not 2xx it keeps the raw body as the error message, then
 * passes the body to the subclass's loadJson.
 */
package com.galratix.asdk.api;

import android.content.Context;

import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.api.values.IHttpResponse;

import java.io.IOException;

public abstract class DmmResponse<T extends DmmRequest<?>> {

	/**
	 * Called once from the base constructor, after responseCode and errorMessage are set, so it
	 * runs before the subclass's own field initializers and constructor body.
	 */
	protected abstract void loadJson(String src);
	
	private T sourceRequest;
	private DmmApi api;
	private String errorMessage;
	private int responseCode;

	@SuppressWarnings("unchecked")
	public DmmResponse(T request, IHttpResponse response, Context context) throws IOException {
		super();

		api = request.getApi();
		sourceRequest = request;
		responseCode = response.getStatusCode();
		
		Log.d("com.galratix.asdk.api", "Response Code: " + responseCode);
		
		String src = response.getResponseBody();
		Log.d("com.galratix.asdk.api", src);
		
		if (!isSuccess()) {
			errorMessage = src;
		}
		
		loadJson(src);
	}

	/**
	 * Response codeが200台であるか否か
	 * @return 成功... true、　失敗... false
	 */
	public boolean isSuccess() {
		// Integer division maps 200..299 to 2; for example, 204/100 is 2 but 302/100 is 3.
		return (responseCode / 100 == 2);
	}

	/**
	 * Requestを返します。
	 * @return リクエスト。
	 */
	public T getSourceRequest() {
		return sourceRequest;
	}

	/**
	 * このRequest/Responseを研鑽したAPI
	 */
	DmmApi getApi() {
		return api;
	}
	
	/**
	 * Response Codeを取得します。 
	 * @return HTTPコード
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Response Codeが200台でない場合は、サーバから受信したエラーメッセージを返します。
	 * @return サーバから受信したエラーメッセージ
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Lets a subclass replace the raw body stored for a non-2xx response, for example with a
	 * message parsed in loadJson.
	 */
	protected void setErrorMessage(String message) {
		this.errorMessage = message;
	}

}
