package com.galratix.asdk.core;

import com.google.gson.annotations.SerializedName;

/**
 * Config.Get のSDKのWebページのタイトルとメニューの文言。
 */
public class WebViewTitleConfig {

    private String profile;
    private String support;
    private String inquiry;
    private String setting;
    private String invite;
    private String payment;
    private String point;
    @SerializedName("register_profile")
    private String registerProfile;
    private String rule;
    private String mygame;
    private String notification;
    private String community;

    public String getProfile() {
        return profile;
    }

    public String getSupport() {
        return support;
    }

    public String getInquiry() {
        return inquiry;
    }

    public String getSetting() {
        return setting;
    }

    public String getInvite() {
        return invite;
    }

    public String getPayment() {
        return payment;
    }

    public String getPoint() {
        return point;
    }

    public String getRegisterProfile() {
        return registerProfile;
    }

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
