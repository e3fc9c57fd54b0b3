/*
 * Holds one URL per SDK web page, which Gson fills from the webview object of a Config.Get result.
 * Each field name is also its JSON key, except registerProfile. There are no setters, so each
 * getter returns null when its key was absent.
 */
package com.galratix.asdk.core;

import com.google.gson.annotations.SerializedName;

/**
 * Config.Get のSDKのWebページごとのURL (WebViewTitleConfig: ページごとのタイトル)。
 */
public class WebViewEndpointConfig {

    private String profile;
    private String support;
    private String inquiry;
    private String setting;
    private String invite;
    private String payment;
    private String point;
    /**
     * Gson reads this field from the key register_profile, so renaming the field alone does not
     * change the key it parses.
     */
    @SerializedName("register_profile")
    private String registerProfile;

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
}
