package com.galratix.android.lib.coresdk.network.openapi.constant;

/**
 * Definition of validation errors.
 *
 */
public enum ValidationError {
	/** Unspecified error. */
	E001("001", "未指定エラー"),
	/** Number of digits error. */
	E002("002", "桁数エラー"),
	/** Data type error. */
	E003("003", "データ型エラー"),
	/** Period specification error. */
	E004("004", "期間指定エラー"),
	/** Exclusion error. */
	E005("005", "排他エラー"),
	/** Undefined value error. */
	E006("006", "未定義値エラー"),
	/** Duplicate error. */
	E007("007", "重複エラー");

	/** エラーコード. */
	private String code;

	/** エラー理由. */
	private String reason;

	/**
	 * コンストラクタ.
	 * @param code エラーコード
	 * @param reason エラー理由
	 */
	private ValidationError(String code, String reason) {
		// Codes are three-digit strings with leading zeros, so E002 carries "002".
		this.code = code;
		this.reason = reason;
	}

	/**
	 * エラーコードを取得する.
	 * @return エラーコード
	 */
	public String getCode() {
		return code;
	}

	/**
	 * エラー理由を取得する.
	 * @return エラー理由
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * エラーコードに紐づく検証エラーインスタンスを取得する.
	 * @param code エラーコード
	 * @return エラーコードに紐づく検証エラーインスタンス
	 */
	public static ValidationError getValidationError(String code) {
		for(ValidationError error : ValidationError.values()) {
			// The match is exact, so "2" finds nothing. A null code returns null rather than
			// throwing, since equals(null) is false.
			if(error.getCode().equals(code)) {
				return error;
			}
		}
		return null;
	}
}
