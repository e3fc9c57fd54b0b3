/*
 * Persists a unique ID and a session ID, each under its own key, in the private preference store
 * also named by the token and auth-code models; like those models, its fields are read and written
 * through PrefModel's load and save.
 */
package com.galratix.android.lib.auth.preference;

import android.content.Context;

import com.galratix.android.lib.coresdk.preference.PrefModel;
import com.galratix.android.lib.coresdk.preference.annotation.PrefKey;
import com.galratix.android.lib.coresdk.preference.annotation.PrefMode;
import com.galratix.android.lib.coresdk.preference.annotation.PrefName;

/**
 * セッション関連を管理するためのPrefModelクラス.
 */
@PrefName("dmmAuthSdk")
@PrefMode(Context.MODE_PRIVATE)
public class SessionPreference extends PrefModel {

  /**
   * コンストラクタ.
   *
   * @param context Context
   */
  public SessionPreference(Context context) {
    super(context);
  }

  /**
   * AuthSDK独自の一意のID.
   */
  @PrefKey("spUniqueId")
  public String uniqueId;

  /**
   * セッションID.
   */
  @PrefKey("spSecureId")
  public String secureId;
}
