/*
 * Carries one failure as a numeric code together with a message or a looked-up API error message.
 * A Throwable is sorted into network, parse or generic codes, and a non-null ErrorModel gets
 * API_ERROR. The no-argument constructor and the setters let callers fill the values in directly.
 * getLogMessage renders whichever description is present.
 */
package com.galratix.android.lib.auth.util;

import com.galratix.android.lib.coresdk.network.NetworkException;
import com.galratix.android.lib.coresdk.network.openapi.constant.ErrorMessage;
import com.galratix.android.lib.coresdk.network.openapi.model.ErrorModel;
import com.galratix.android.lib.coresdk.parser.ParseException;

/**
 * HTTPエラークラス.
 */
public class HttpError {

  /**
   * ネットワークエラーコード.
   */
  public static final int NETWORK_ERROR_CODE = 10000;

  /**
   * 通信エラーコード.
   */
  public static final int CONNECTION_FAILED = 10001;

  /**
   * 例外エラーコード.
   */
  public static final int ERR_EXCEPTION = 10002;

  /**
   * 通信エラーコード.
   */
  public static final int ERR_TIMEOUT_EXCEPTION = 10003;

  /**
   * JSONエラーコード.
   */
  public static final int ERR_JSON_EXCEPTION = 10004;

  /**
   * APIエラーコード.
   */
  public static final int API_ERROR = 10005;

  /**
   * エラーコード.
   */
  private int errorCode;

  /**
   * API エラーメッセージ。
   */
  private ErrorMessage apiError;

  /**
   * エラー.
   */
  private Throwable error;

  /**
   * メッセージ.
   */
  private String message;

  /**
   * コンストラクタ.
   *
   * @param error エラー
   */
  public HttpError(Throwable error) {
    this.error = error;
    // A null Throwable leaves errorCode at 0, which matches none of the constants, and leaves
    // message null.
    if (error != null) {
      // Anything that is neither a NetworkException nor a ParseException falls to ERR_EXCEPTION;
      // this constructor never picks CONNECTION_FAILED or ERR_TIMEOUT_EXCEPTION.
      if (error instanceof NetworkException) {
        this.errorCode = NETWORK_ERROR_CODE;

      } else if (error instanceof ParseException) {
        this.errorCode = ERR_JSON_EXCEPTION;

      } else {
        this.errorCode = ERR_EXCEPTION;
      }

      this.message = error.getMessage();
    }
  }

  /**
   * コンストラクタ.
   *
   * @param errorModel エラーモデル
   */
  public HttpError(ErrorModel errorModel) {
    if (errorModel != null) {
      errorCode = API_ERROR;
      // The API error is looked up only when a body is present. Without one the code is API_ERROR
      // but apiError stays null, so getLogMessage shows code 10005 with a null message.
      if (errorModel.body != null) {
        apiError = ErrorMessage.getErrorMessage(errorModel.body.code);
      }
    }
  }
  
  public HttpError() {
  }

  /**
   * エラーコードを取得する.
   *
   * @return エラーコード
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * エラーコードをセットする.
   *
   * @param errorCode エラーコード
   */
  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * メッセージを取得する.
   *
   * @return メッセージ
   */
  public String getMessage() {
    return message;
  }

  /**
   * メッセージをセットする.
   *
   * @param message メッセージ
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * APIエラーメッセージを取得する.
   *
   * @return APIエラーメッセージ
   */
  public ErrorMessage getApiError() {
    return apiError;
  }

  /**
   * APIエラーメッセージをセットする.
   *
   * @param apiError エラーコード
   */
  public void setApiError(String apiError) {
    this.apiError = ErrorMessage.getErrorMessage(apiError);
  }

  /**
   * エラーのログメッセージを取得する.
   *
   */
  public String getLogMessage() {
    // A set API error takes precedence and shows its own code and reason. Otherwise the numeric
    // code and message are shown, e.g. error code : 10004 error message : followed by the parser's
    // message.
    if (apiError != null) {
      return "error code : " + apiError.getCode() + " error message : " + apiError.getReason();
    }
    return "error code : " + getErrorCode() + " error message : " + getMessage();
  }
  
  /**
   * 生成元のThrowableを取得する.
   */
  public Throwable getError() {
    return error;
  }
}
