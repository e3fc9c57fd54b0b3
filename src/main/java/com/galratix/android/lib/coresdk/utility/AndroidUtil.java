/*
 * Static helpers for app and device facts: fixed version values, the manifest application label,
 * the OS release string and whether a network connection is active.
 */
package com.galratix.android.lib.coresdk.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class AndroidUtil {

    private AndroidUtil() {
        // 隠蔽
        throw new UnsupportedOperationException();
    }

    /**
     * バージョンコード
     *
     * @return バージョンコード
     */
    public static int getVersionCode() {
        // Returns a constant rather than reading package info, so the value changes only when this
        // line is edited.
        return 1;
    }

    /**
     * バージョン名
     *
     * @return バージョン名
     */
    public static String getVersionName() {
        return "1.0.1";
    }

    /**
     * AndroidManifest.xml の application -> label 情報の取得
     * この情報は通知エリアなどに出るアプリ名
     *
     * @param context コンテキスト
     * @return AndroidManifestのアプリ名（label）
     */
    public static String getApplicationLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence applicationLabel = context.getPackageManager()
                .getApplicationLabel(applicationInfo);

        // A missing label gives an empty string, so callers never get null.
        if (applicationLabel != null) {
            return applicationLabel.toString();
        }

        return "";
    }

    /**
     * OSバージョン
     *
     * @return OSバージョン [5.0.1など] (APIレベルではない)
     */
    public static String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    /**
     * オンライン判定
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isOnline(Context context) {
        // Needs the ACCESS_NETWORK_STATE permission. The result is true only when an active
        // network exists and reports isConnected.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
