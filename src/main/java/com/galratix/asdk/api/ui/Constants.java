package com.galratix.asdk.api.ui;

/**
 * 定数クラス
 */
public final class Constants {
    /**
     * コンストラクタ
     */
    private Constants() {
    }

    // URL系
    /**
     * ゲーム詳細ページURL(一般)
     */
    public static final String URL_GAMES_DETAIL_GENERAL_BASE =
            "http://games.galratix.com/detail/";
    /**
     * ゲーム詳細ページURL(アダルト)
     */
    public static final String URL_GAMES_DETAIL_ADULT_BASE =
            "http://games.galratix.co.jp/detail/";
    /**
     * アプリストアURL(一般)
     */
    public static final String URL_GAME_STORE_GENERAL =
            "http://www.galratix.com/app/-/appstore/download/";
    /**
     * アプリストアURL(アダルト)
     */
    public static final String URL_GAME_STORE_ADULT =
            "http://www.galratix.co.jp/app/-/appstore/download/";
    /**
     * アナウンスリストURL(一般)
     */
    public static final String URL_INFORMATION_LIST =
            "http://www.galratix.com/netgame/notification/-/information/list/";
}
