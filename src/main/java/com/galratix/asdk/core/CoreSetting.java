/*
 * Holds the SDK-wide settings that DmmSdkCore fills and hands out through getSettings. The adult
 * flag, maintenance flag and user ID have package-private setters, so only code in this package,
 * such as DmmSdkCore's initializeEndpoints and initializeUser, can change them. The unique ID,
 * secure ID, st value and its update time can be set from any code. The static constants are
 * cookie names, cookie domains and custom header keys and values for other code to use.
 */
package com.galratix.asdk.core;

import java.util.Date;

/**
 * SDK共通設定を保持するクラスです。DmmSdkCoreクラスよりこのクラスのオブジェクトを取得することも可能です。
 */
public class CoreSetting {

    public static final CharSequence COOKIE_DOMAINS[] = {
            "sample-jp.example",
            "sample.example"
    };
    public static final String COOKIE_DVAL = "DVAL";
    public static final String COOKIE_LOGIN_SESSION_ID = "login_session_id";
    public static final String COOKIE_UNIQUEID = "dmm_app_uid";
    public static final String COOKIE_SECUREID = "secid";

    public static final String CUSTOM_HEADER_KEY = "NATIVE_APP_TYPE";
    public static final String CUSTOM_HEADER_PACKAGE_NAME = "SAMPLESDK";
    public static final String CUSTOM_HEADER_OS_NAME = "Android";

    public static final String CUSTOM_HEADER_SP_KEY = "SMARTPHONE_APP";
    public static final String CUSTOM_HEADER_SP_VALUE = "SAMPLE-APP";

    /**
     * Stays false, the Java default, until DmmSdkCore.initializeEndpoints copies the flag from a
     * successful config response.
     */
    private boolean adult;
    private boolean mente;
    /** User ID */
    private String userId;
    private String uniqueId;
    private String secureId;
    private String st;
    /**
     * DmmSdkCore.initializeUser sets this to the device's current time whenever it stores st, so
     * it records when st was last received.
     */
    private Date stUpdateTime;

    public boolean isAdult() {
        return adult;
    }

    void setAdult(boolean adult) {
        this.adult = adult;
    }

    public boolean isMente() {
        return mente;
    }

    void setMente(boolean mente) {
        this.mente = mente;
    }

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }


    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSecureId() {
        return secureId;
    }

    public void setSecureId(String secureId) {
        this.secureId = secureId;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public Date getStUpdateTime() {
        return stUpdateTime;
    }

    public void setStUpdateTime(Date stUpdateTime) {
        this.stUpdateTime = stUpdateTime;
    }
}
