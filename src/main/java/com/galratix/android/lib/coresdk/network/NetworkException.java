/*
 * Network failure tagged with an ErrorType whose fixed message becomes the exception message. The
 * factories add the offending name and value, or the unsent body, as a parameter pair.
 */
package com.galratix.android.lib.coresdk.network;

import android.util.Pair;

import com.galratix.android.lib.coresdk.AppCoreException;

public class NetworkException extends AppCoreException {

	/**
	 * Each type pairs a three-digit code with a user-facing message; Other, code 999, is the type
	 * used by the no-argument and cause-only constructors.
	 */
	public static enum ErrorType {
		Parameter("001", "パラメータが不正です。"),
		Offline("002", "オフラインです。"),
		ConnectTimeout("003", "タイムアウトしました。"),
		ReadTimeout("004", "読込タイムアウトしました。"),
		Connect("005", "接続が失敗しました。"),
		Send("006", "送信に失敗しました。"),
		Response("007", "レスポンスが取得できませんでした。"),
        Other("999", "エラーが発生しました。");

		private final String code;
		private final String message;
		private ErrorType(String code, String message) {
			this.code = code;
			this.message = message;
		}
		public String getCode() {
			return code;
		}
		public String getMessage() {
			return message;
		}
	}




	private ErrorType type;

	public NetworkException() {
		this(NetworkException.ErrorType.Other);
	}

	public NetworkException(ErrorType type, Pair<String, ?>... params) {
		this(type, null, params);
	}

	public NetworkException(Throwable cause, Pair<String, ?>... params) {
		this(ErrorType.Other, cause, params);
	}

	public NetworkException(ErrorType type, Throwable cause, Pair<String, ?>... params) {
		super(type.getMessage(), cause, params);
		this.type = type;
	}

	public ErrorType getType() {
		return type;
	}

	/**
	 * A non-numeric connect timeout "abc" yields type Parameter, params [("connectTimeout",
	 * "abc")] and the NumberFormatException as cause.
	 */
	public static NetworkException makeParameterError(String key, String value, Throwable cause) {
		return new NetworkException(ErrorType.Parameter, cause, Pair.create(key, value));
	}

	public static NetworkException makeSendError(String body, Throwable cause) {
		return new NetworkException(ErrorType.Send, cause, Pair.create("body", body));
	}



}
