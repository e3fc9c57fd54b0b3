/*
 * Reuses every page field of WebViewEndpointConfig as a title and adds menu labels. Gson fills the
 * inherited and the added fields alike from the titles object.
 */
package com.galratix.asdk.core;

/**
 * Config.Get の画面タイトル (SDKのWebページごと; WebViewEndpointConfig と同じ項目) とメニューの文言。
 */
public class WebViewTitleConfig extends WebViewEndpointConfig {

    private String rule;
    private String mygame;
    private String notification;
    private String community;

    public String getRule() {
        return rule;
    }

    public String getMygame() {
        return mygame;
    }

    public String getNotification() {
        return notification;
    }

    public String getCommunity() {
        return community;
    }
}
