/*
 * Persists the last authorization code under its own key, in a private preference store whose name
 * it shares with SessionPreference and TokenPreference; AuthCodeUtils loads, saves and clears it.
 */
package com.galratix.android.lib.auth.preference;

import android.content.Context;

import com.galratix.android.lib.coresdk.preference.PrefModel;
import com.galratix.android.lib.coresdk.preference.annotation.PrefKey;
import com.galratix.android.lib.coresdk.preference.annotation.PrefMode;
import com.galratix.android.lib.coresdk.preference.annotation.PrefName;

/**
 * 認可コードを取り扱うためのPrefModelクラス.
 */
@PrefName("dmmAuthSdk")
@PrefMode(Context.MODE_PRIVATE)
public class AuthPreference extends PrefModel {

  /**
   * コンストラクタ.
   *
   * @param context Context
   */
  public AuthPreference(Context context) {
    super(context);
  }

  /**
   * 認可コード.
   */
  @PrefKey("spAuthCode")
  public String authCode;
}
