package com.galratix.games.android.menu;

/**
 * ログインしたユーザーのSDKのメニュー (DmmGamesStoreSdk.getMenu).
 */
public interface DmmGamesAndroidMenu {
}
