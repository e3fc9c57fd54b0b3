/*
 * Builds the login and registration URLs from the configured client ID, with a flag that chooses
 * the com or jp site, and handles the return trip from login. isRedirectUriSchemeLink tells
 * whether an activity was opened through the configured redirect URI. getAuthCode takes the code
 * from that URI and stores it through AuthCodeUtils, so a repeated delivery of the same redirect
 * can be told apart from a new one.
 */
package com.galratix.android.lib.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galratix.android.lib.auth.util.AuthCodeUtils;
import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.android.lib.coresdk.utility.StringUtil;

/**
 * URL管理クラス.
 */
public class Urls {

  /**
   * ログインURLのフォーマット.
   */
  public static final String LOGIN_COM = "https://www.portal-com.example/my/-/authorize/?response_type=code&client_id=%s";
  public static final String LOGIN_JP = "https://www.portal-jp.example/my/-/authorize/?response_type=code&client_id=%s";

  /**
   * 登録URLのフォーマット.
   */
  public static final String REGISTER_COM = "https://www.portal-com.example/my/-/register/?client_id=%s";
  public static final String REGISTER_JP = "https://www.portal-jp.example/my/-/register/?client_id=%s";

  /**
   * SNSログインのアプリ向けリダイレクトURL.
   */
  public static final String SNS_REDIRECT_COM = "https://www.portal-com.example/my/-/social-login/app-redirect/=/";

  public static final String SNS_REDIRECT_JP = "https://www.portal-jp.example/my/-/social-login/app-redirect/=/";

  /**
   * SNS連携リンク.
   */
  public static final String SNSLINKLIST_COM = "https://www.portal-com.example/my/-/social-login/link-list/";
  public static final String SNSLINKLIST_JP = "https://www.portal-jp.example/my/-/social-login/link-list/";

  /**
   * デフォルトのログインURLを取得する.
   *
   * @param context Context
   * @param isCom   ドットコムドメインの場合のみtrue
   * @return ログインURL
   */
  public static String getDefaultLoginUrl(Context context, boolean isCom) {
    // The client ID fills the template's single %s, so the URL ends with client_id followed by the
    // configured value.
    if (isCom) {
      return String.format(LOGIN_COM, ConfigProperty.CLIENT_ID.getValue(context));
    } else {
      return String.format(LOGIN_JP, ConfigProperty.CLIENT_ID.getValue(context));
    }
  }

  /**
   * デフォルトの登録URLを取得する.
   *
   * @param context Context
   * @param isCom   ドットコムドメインの場合のみtrue
   * @return 登録URL
   */
  public static String getDefaultRegisterUrl(Context context, boolean isCom) {
    if (isCom) {
      return String.format(REGISTER_COM, ConfigProperty.CLIENT_ID.getValue(context));
    } else {
      return String.format(REGISTER_JP, ConfigProperty.CLIENT_ID.getValue(context));
    }
  }

  /**
   * リダイレクトURIを踏んだかどうかをチェックする.
   * ここでいう「リダイレクトURIを踏む」とは、ログイン画面を一度通り、ログイン後に、リダイレクトURIのスキーマを叩くことを指す.
   *
   * @param activity Activity
   * @return リダイレクトURIを踏んだ場合のみtrue
   */
  public static boolean isRedirectUriSchemeLink(Activity activity) {
    // A missing activity, intent, VIEW action or data URI each returns false rather than throwing.
    if (activity == null) {
      return false;
    }

    Intent intent = activity.getIntent();
    if (intent == null) {
      return false;
    }

    String action = intent.getAction();
    Uri uri = intent.getData();

    // Intent値をチェック
    if (!Intent.ACTION_VIEW.equals(action)) {
      return false;

    }

    if (uri == null) {
      return false;
    }
    String redirectUri = ConfigProperty.REDIRECT_URI.getValue(activity);
    String url = uri.toString();

    // This is a plain prefix match: any URI that begins with the configured redirect URI counts,
    // whatever path or query follows.
    return url.startsWith(redirectUri);
  }

  /**
   * リダイレクトURIから認可コードを取得する.
   *
   * @param context Context
   * @param url     リダイレクトURI
   * @return 認可コード
   */
  public static String getAuthCode(Context context, String url) {
    AuthCodeUtils authCodeUtils = new AuthCodeUtils(context);
    String authCode = authCodeUtils.getFromUrl(Uri.parse(url));
    // A missing or blank code parameter yields an empty string and leaves the stored code
    // untouched.
    if (StringUtil.isBlank(authCode)) {
      return "";
    }

    // The new code is compared with the last saved one. If nothing is stored, the new code is
    // saved and returned. If the codes match, e.g. stored abc and received abc, the result is
    // empty, marking it as already handled. If they differ, e.g. stored abc and received xyz, xyz
    // replaces the stored code and is returned.
    String authCodeSavedPreference = authCodeUtils.getFromSharedPreference();
    if (StringUtil.isBlank(authCodeSavedPreference)) {
      return authCodeUtils.save(authCode);

    } else if (authCodeSavedPreference.equals(authCode)) {
      // 保存されている認可コードと、受け取った認可コードが一致していた場合
      // すでに処理が終わっている可能性があるので処理をする必要なし.
      return "";

    } else {
      return authCodeUtils.save(authCode);
    }
  }
}
