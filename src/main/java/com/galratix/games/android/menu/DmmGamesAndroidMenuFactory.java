/*
 * Makes the menu for a logged-in user. Each createMenu call returns a new StoreMenu, which holds
 * no login until the SDK passes the ids through setAuthData.
 */
package com.galratix.games.android.menu;

import com.galratix.games.android.menu.internal.DmmGamesAndroidInternalMenu;
import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

/**
 * ログイン後のメニューを作成します.
 */
public final class DmmGamesAndroidMenuFactory {

    private DmmGamesAndroidMenuFactory() {
    }

    public static DmmGamesAndroidInternalMenu createMenu(ConfigGet.Entry config, DmmGamesSdkSetting settings) {
        return new StoreMenu();
    }

    /** The menu of the store build: it keeps the login it is given. */
    private static final class StoreMenu implements DmmGamesAndroidInternalMenu {
        /**
         * Null until setAuthData is called, and replaced on each later call.
         */
        private String uniqueId;
        private String secureId;

        @Override
        public void setAuthData(String uniqueId, String secureId) {
            this.uniqueId = uniqueId;
            this.secureId = secureId;
        }
    }
}
