/*
 * Gson model of the Config.Get result: the entry holds the social API and web view endpoint
 * configs, the web view titles and an adult flag.
 */
package com.galratix.games.api.mobile.model;

import com.galratix.asdk.core.SocialApiEndpointConfig;
import com.galratix.asdk.core.WebViewEndpointConfig;
import com.galratix.asdk.core.WebViewTitleConfig;
import com.google.gson.annotations.SerializedName;

/**
 * Config.Get (従来のSDKと同じ result).
 */
public class ConfigGet extends MobileApiModel<ConfigGet.Entry> {

    public enum Site {
        GENERAL,
        ADULT
    }

    public static class Entry {
        @SerializedName("is_adult")
        private boolean adult;
        @SerializedName("social_api")
        private SocialApiEndpointConfig socialApi;
        @SerializedName("webview")
        private WebViewEndpointConfig webView;
        /**
         * Without a SerializedName this field maps to the JSON key titles.
         */
        private WebViewTitleConfig titles;

        /**
         * A missing is_adult leaves the field false, so the site defaults to GENERAL.
         */
        public Site getSite() {
            return adult ? Site.ADULT : Site.GENERAL;
        }

        public SocialApiEndpointConfig getSocialApi() {
            return socialApi;
        }

        public WebViewEndpointConfig getWebView() {
            return webView;
        }

        public WebViewTitleConfig getTitles() {
            return titles;
        }
    }
}
