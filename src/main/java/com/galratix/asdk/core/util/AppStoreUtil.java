/*
 * Looks up the installed store app's PackageInfo by its fixed package name with flags 0, so no
 * activities, permissions or signatures are included.
 */
package com.galratix.asdk.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * ストアアプリ。
 */
public final class AppStoreUtil {

    public static final String STORE_APP_PACKAGE_NAME = "com.galratix.app.store";

    private AppStoreUtil() {
    }

    /**
     * @throws PackageManager.NameNotFoundException ストアアプリがインストールされていない場合
     */
    public static PackageInfo getStoreAppPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(STORE_APP_PACKAGE_NAME, 0);
    }
}
