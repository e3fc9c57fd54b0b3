/*
 * Gson target for the store home info. It nests body, then free_recommended, then a key visual
 * URL, a key application and a list of applications. Any level is null when its key is absent, and
 * on an API error body itself is missing. Callers must therefore null-check each step of the
 * chain.
 */
package com.galratix.asdk.core.store;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ストアのホーム情報
 * {"body":{"free_recommended":{"key_visual_url","key_application":{…},"list":[{…}]}}}。
 */
public class GetHomeInfoEntity extends ApiResult {

    @SerializedName("body")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("free_recommended")
        private FreeRecommended freeRecommended;

        public FreeRecommended getFreeRecommended() {
            return freeRecommended;
        }
    }

    /**
     * おすすめの無料ゲーム。
     */
    public static class FreeRecommended {
        @SerializedName("key_visual_url")
        private String keyVisualUrl;
        @SerializedName("key_application")
        private FreeApplication keyApplication;
        private List<FreeApplication> list;

        public String getKeyVisualUrl() {
            return keyVisualUrl;
        }

        public FreeApplication getKeyApplication() {
            return keyApplication;
        }

        public List<FreeApplication> getList() {
            return list;
        }
    }

    public static class FreeApplication {
        @SerializedName("app_id")
        private String appId;
        private String title;
        @SerializedName("image_url")
        private String imageUrl;
        /**
         * Missing flags default to false, so an absent flag reads the same as an explicit false.
         */
        @SerializedName("is_new")
        private boolean isNew;
        @SerializedName("is_android_app")
        private boolean isAndroidApp;
        @SerializedName("is_browser_game")
        private boolean isBrowserGame;

        public String getAppId() {
            return appId;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * Gson reads the field and ignores getters, so this method's name has no effect on
         * parsing.
         */
        public boolean isNew() {
            return isNew;
        }

        public boolean isAndroidApp() {
            return isAndroidApp;
        }

        public boolean isBrowserGame() {
            return isBrowserGame;
        }
    }
}
