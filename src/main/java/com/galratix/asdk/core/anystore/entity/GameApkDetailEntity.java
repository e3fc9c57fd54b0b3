/*
 * Carries the app detail reply that Gson maps from the JSON "body" object into the nested Data.
 * The update screen reads Data's fields to show title, version, date, size and images, and to
 * start the download. Each field is filled only by deserialization through its SerializedName key,
 * and Data has no setters, so a missing key leaves that getter returning null.
 */
package com.galratix.asdk.core.anystore.entity;

import com.galratix.asdk.core.store.ApiResult;
import com.google.gson.annotations.SerializedName;

/**
 * dmm.com APK詳細取得Listener格納用クラス
 */
public class GameApkDetailEntity extends ApiResult {

    /**
     * データ
     */
    @SuppressWarnings("unused")
    @SerializedName("body")
    private Data body;

    public Data getData() {
        return this.body;
    }

    /**
     * Replaces the whole parsed body; with null, getData returns null, which the update screen
     * treats as having no app info.
     */
    public void setData(final Data data) {
        body = data;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing entity; Gson builds it
     * while reading the body object.
     */
    public class Data {
        /**
         * ID
         */
        @SuppressWarnings("unused")
        @SerializedName("app_id")
        private String appId;

        /**
         * Application Title
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitializedInConstructor",
            "InstanceVariableMayNotBeInitialized"})
        @SerializedName("app_title")
        private String appTitle;

        /**
         * VersionCode
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized"})
        @SerializedName("app_version_code")
        private Integer appVersionCode;

        /**
         * VersionName
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("app_version_name")
        private String appVersionName;

        /**
         * DownloadURL
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("download_url")
        private String downloadUrl;

        /**
         * ログ取得DownloadURL
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("download_log_url")
        private String downloadLogUrl;

        /**
         * Package name
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("package_name")
        private String packageName;

        /**
         * Thumbnail画像URL
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("thumbnail")
        private String thumbnail;

        /**
         * Package画像URL
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("package_src")
        private String packageSrc;

        /**
         * アップデート日付
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedInConstructor"})
        @SerializedName("update_date")
        private String updateDate;

        /**
         * fileSize
         */
        @SuppressWarnings({"unused", "InstanceVariableMayNotBeInitialized"})
        @SerializedName("file_size")
        private Double fileSize;

        /**
         * The app id is the key for the download file name, the download id lookup and the file
         * observer on the update screen, so an empty value turns those steps off there.
         */
        public String getAppId() {
            return appId;
        }

        public String getAppTitle() {
            return appTitle;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getDownloadLogUrl() {
            return downloadLogUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAppVersionName() {
            return appVersionName;
        }

        /**
         * Boxed, so a reply without app_version_code gives null rather than 0.
         */
        public Integer getAppVersionCode() {
            return appVersionCode;
        }

        /**
         * Boxed size that the update screen prints with an MB suffix, so 12.5 shows as 12.5MB;
         * null when file_size is absent.
         */
        public Double getFileSize() {
            return fileSize;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        /**
         * Image address that the update screen loads into its package image view.
         */
        public String getPackageSrc() {
            return packageSrc;
        }

        public String getUpdateDate() {
            return updateDate;
        }
    }
}
