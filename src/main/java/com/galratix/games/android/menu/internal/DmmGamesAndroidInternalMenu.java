/*
 * Extends the public menu with the call that the SDK uses to hand it the ids of the logged-in
 * user.
 */
package com.galratix.games.android.menu.internal;

import com.galratix.games.android.menu.DmmGamesAndroidMenu;

/**
 * SDKの中でメニューにログイン情報を渡すためのインターフェース.
 */
public interface DmmGamesAndroidInternalMenu extends DmmGamesAndroidMenu {

    void setAuthData(String uniqueId, String secureId);
}
