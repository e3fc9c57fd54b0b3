package com.galratix.android.lib.auth.preference;

import android.content.Context;

import com.galratix.android.lib.coresdk.preference.PrefModel;
import com.galratix.android.lib.coresdk.preference.annotation.PrefKey;
import com.galratix.android.lib.coresdk.preference.annotation.PrefMode;
import com.galratix.android.lib.coresdk.preference.annotation.PrefName;
import com.galratix.android.lib.coresdk.utility.L;

import java.util.Date;

/**
 * トークン関連を管理するためのPrefModelクラス.
 */
@PrefName("dmmAuthSdk")
@PrefMode(Context.MODE_PRIVATE)
public class TokenPreference extends PrefModel {

  /**
   * コンストラクタ.
   *
   * @param context Context
   */
  public TokenPreference(Context context) {
    super(context);
  }

  /**
   * アクセストークン.
   */
  @PrefKey("spAccessToken")
  public String accessToken;

  /**
   * アクセストークンのリフレッシュトークン.
   */
  @PrefKey("spRefreshToken")
  public String refreshToken;

  /**
   * アクセストークンのID(JWT).
   */
  @PrefKey("spIdToken")
  public String idToken;

  /**
   * アクセストークンの有効期限（セッションタイムアウト）.
   */
  @PrefKey("spAccessTokenExpire")
  public Integer tokenExpire;

  /**
   * アクセストークンのスコープ（権限）.
   */
  @PrefKey("spAccessTokenScope")
  public String tokenScope;

  /**
   * アクセストークンのタイプ.
   */
  @PrefKey("spAccessTokenType")
  public String tokenType;

  /**
   * アクセストークンに関連したログを出力する.
   */
  public void exportTokenLog() {
    // Values are logged as stored; unset keys print as null.
    L.d(String.format("アクセストークン: %s", accessToken));
    L.d(String.format("リフレッシュトークン: %s", refreshToken));
    L.d(String.format("IDトークン(JWT): %s", idToken));
    L.d(String.format("スコープ: %s", tokenScope));
    L.d(String.format("タイプ: %s", tokenType));

    // tokenExpire is treated as seconds since the epoch and scaled to milliseconds for Date, e.g.
    // 1500 becomes 1,500,000. Scaling as long avoids the int overflow that values above 2,147,483
    // would cause. An unset expiry prints as null.
    Date expire = tokenExpire == null ? null : new Date(tokenExpire * 1000L);
    L.d(String.format("トークン有効期限: %s", expire));
  }
}
