/*
 * Provides two lazily created singletons that differ only in the consumer their clients sign with:
 * the batch instance uses newDefaultConsumer and the request instance uses
 * newDefaultConsumerForRequestApi. Callers build an unsigned request with newHttpRequest and send
 * it through getHttpClient, which creates a new client with a new consumer on every call.
 */
package com.galratix.asdk.api;

import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.api.DmmHttpClient;
import com.galratix.asdk.core.api.DmmHttpRequest;
import com.galratix.asdk.core.api.values.IHttpRequest;

/**
 * DMMプラットフォームのAPIです。
 * Batch API (Config.Get / User.Check / User.St) はコンシューマーキーのみ(2-legged)、
 * Request API (makeRequest) はユーザーのトークンと xoauth_requestor_id で署名します。
 */
public class DmmApi {

	private static DmmApi batchApi;
	private static DmmApi requestApi;

	private final boolean isRequestApi;

	private DmmApi(boolean isRequestApi) {
		this.isRequestApi = isRequestApi;
	}

	/**
	 * synchronized stops two threads that race here from creating two instances.
	 */
	public static synchronized DmmApi getBatchApi() {
		if (batchApi == null) {
			batchApi = new DmmApi(false);
		}
		return batchApi;
	}

	public static synchronized DmmApi getRequestApi() {
		if (requestApi == null) {
			requestApi = new DmmApi(true);
		}
		return requestApi;
	}

	/**
	 * 署名前のリクエストを作成します。
	 */
	public IHttpRequest newHttpRequest(String method, String url) {
		return new DmmHttpRequest(method, url);
	}

	/**
	 * このAPIのコンシューマーで署名して送信するクライアントを返します。
	 */
	public DmmHttpClient getHttpClient() {
		return new DmmHttpClient(isRequestApi
				? DmmSdkCore.newDefaultConsumerForRequestApi()
				: DmmSdkCore.newDefaultConsumer());
	}
}
