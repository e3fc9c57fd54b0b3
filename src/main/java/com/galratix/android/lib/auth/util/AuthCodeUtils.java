/*
 * Reads, stores and clears the authorization code. getFromUrl extracts the code from a redirect
 * URI, save writes it to AuthPreference, and getFromSharedPreference reads it back, which
 * Urls.getAuthCode uses to spot a repeated code. Each call builds a fresh preference object
 * instead of holding one.
 */
package com.galratix.android.lib.auth.util;

import android.content.Context;
import android.net.Uri;

import com.galratix.android.lib.auth.preference.AuthPreference;
import com.galratix.android.lib.coresdk.utility.L;
import com.galratix.android.lib.coresdk.utility.StringUtil;

/**
 * 認可コード取り扱い用のUtilクラス.
 */
public class AuthCodeUtils {

  /**
   * Context.
   */
  private Context context;

  /**
   * コンストラクタ.
   *
   * @param context Context
   */
  public AuthCodeUtils(Context context) {
    this.context = context;
  }

  /**
   * 認可コードをSharedPreferenceに保存する.
   *
   * @param authCode 認可コード
   * @return 認可コード
   */
  public String save(String authCode) {
    // Returns its argument unchanged, which lets Urls.getAuthCode return the result of save
    // directly.
    AuthPreference preference = new AuthPreference(context);
    preference.authCode = authCode;
    preference.save();
    return authCode;
  }

  /**
   * URIから認可コードを取得する.
   *
   * @param uri URI
   * @return 認可コード
   */
  public String getFromUrl(Uri uri) {
    // code
    String authCode = uri.getQueryParameter("code");
    // A missing (null) parameter and a blank one both come back as an empty string, never null.
    if (StringUtil.isBlank(authCode)) {
      return "";
    }

    return authCode;
  }

  /**
   * SharedPreferenceから認可コードを取得する.
   *
   * @return 認可コード, 取得できない場合は空文字
   */
  public String getFromSharedPreference() {
    AuthPreference preference = new AuthPreference(context);
    preference.load();

    // Starts empty, so an unset stored value yields an empty string rather than null.
    String authCode = "";
    if (!StringUtil.isEmpty(preference.authCode)) {
      authCode = preference.authCode;
    }

    return authCode;
  }

  /**
   * SharedPreferenceから認可コードを削除する.
   */
  public void clearAuthCode() {
    // SharedPreferencesをクリア.
    AuthPreference authPreference = new AuthPreference(context);
    authPreference.clear();

    L.d("認可コードを削除しました");
  }
}
