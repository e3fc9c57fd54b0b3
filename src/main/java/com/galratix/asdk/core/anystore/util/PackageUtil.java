package com.galratix.asdk.core.anystore.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 *
 * パッケージ関連の機能定義クラス
 *
 */
public final class PackageUtil {

    /** インスタンス化禁止 */
    private PackageUtil() { }

    /**
     * 機能：指定したパッケージがインストールされているかを
     *      返します。
     * @param context コンテキスト
     * @param packageName チェックを行うパッケージ名
     * @return 存在する場合は true/存在しない場合は false
     */
    public static boolean isExistsPackage(Context context, String packageName) {
        // Not installed, or not visible to this app, returns null and therefore false.
        ApplicationInfo appInfo = getPackageInfo(context, packageName);

        if (appInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 機能：パッケージ情報管理クラスのインスタンスを取得します。
     * @param context コンテキスト
     * @param packageName チェックを行うパッケージ名
     * @return ApplicationInfo パッケージ情報クラス
     */
    public static ApplicationInfo getPackageInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    /**
     * アンインストール
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return 存在する場合 true 存在しない場合false
     */
    public static boolean uninstallPackate(Context context, String packageName) {
        if (isExistsPackage(context, packageName)) {
            // Builds "package:<name>", which ACTION_DELETE needs to name the app to remove.
            Uri uri = Uri.fromParts("package", packageName, null);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            // This only opens the system uninstall dialog. True means the dialog was requested,
            // not that the app was removed.
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 現在のversionCodeを取得します。
     * @param manager パッケージマネージャー
     * @param packageName パッケージ名
     * @return versionCode
     */
    public static int getCurrentVersionCode(PackageManager manager, String packageName) {
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            // versionCode is the legacy int field.
            return packageInfo.versionCode;
        } catch (Exception e) {
            // Any failure, including a package that is not installed, returns -1.
            return -1;
        }
    }


    /**
     * 現在のversionNameを取得します。
     * @param manager パッケージマネージャー
     * @param packageName パッケージ名
     * @return versionName
     */
    public static String getCurrentVersionName(PackageManager manager, String packageName) {
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * アプリが更新が必要かどうかを判断する
     * @param manager パッケージマネージャー
     * @param packageName パッケージ名
     * @param latestVersionCode バージョンコード
     * @return 更新が必要な場合 true 不要な場合false
     */
    public static boolean isNeedToUpdate(PackageManager manager, String packageName, int latestVersionCode) {
        int currentVersionCode = getCurrentVersionCode(manager, packageName);
        // -1 means the package could not be read, so no update is reported for an app that is not
        // installed.
        if (currentVersionCode != -1) {
            try {
                // -1 means latestVersionCode is greater than the installed one.
                if (compareVersion(currentVersionCode, latestVersionCode) == -1) {
                    return true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;

    }

    /**
     * versionChecker
     * @param versionCode1 1項目のバージョン
     * @param versionCode2 2項目のバージョン
     * @return 判定結果用数字(versionCode1より versionCode2の方が大きい場合： -1, 同じ場合：0,  versionCode1の方が大きい場合：1
     */
    public static int compareVersion(int versionCode1, int versionCode2) {
        // Plain int comparison: (3, 5) gives -1, (5, 5) gives 0, (7, 5) gives 1.
        if ( versionCode2 > versionCode1) {
            return -1;
        } else if (versionCode2 < versionCode1) {
            return 1;

        } else {
            return 0;
        }
    }

}
