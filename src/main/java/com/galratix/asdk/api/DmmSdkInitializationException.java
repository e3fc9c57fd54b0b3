/*
 * Unchecked exception that initialize throws when the configuration resource is missing. It can
 * carry either a message or a wrapped cause.
 */
package com.galratix.asdk.api;

/**
 * SDKの初期化(設定ファイルの読み込み、エンドポイントの取得)に失敗したことを表します。
 */
public class DmmSdkInitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DmmSdkInitializationException(String message) {
		super(message);
	}

	public DmmSdkInitializationException(Throwable cause) {
		super(cause);
	}
}
