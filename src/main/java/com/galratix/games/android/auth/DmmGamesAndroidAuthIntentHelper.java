package com.galratix.games.android.auth;

import android.app.Activity;
import android.content.Intent;

/**
 * ログイン画面の起動と結果の読み取り.
 */
public interface DmmGamesAndroidAuthIntentHelper {

    /**
     * @param isGeneral 一般向けサイトの場合true
     */
    Intent getAuthStartIntent(Activity activity, boolean isGeneral);

    /**
     * RESULT_OK 以外の結果を読みます.
     *
     * @return 失敗 (null: ユーザーのキャンセル)
     */
    DmmGamesAndroidAuthError checkError(Activity activity, int resultCode, Intent data);

    /**
     * RESULT_OK の結果を読みます.
     *
     * @throws DmmGamesAndroidAuthFailedException ログイン情報がない場合
     */
    DmmGamesAndroidAuthData handleActivityResult(Activity activity, int resultCode, Intent data)
            throws DmmGamesAndroidAuthFailedException;
}
