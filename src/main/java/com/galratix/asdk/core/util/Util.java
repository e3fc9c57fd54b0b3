package com.galratix.asdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DmmSdkSetting;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * ビルドと起動の種類。
 */
public final class Util {

    private static final String PREF_NAME = "dmmsdk_boot";
    private static final String PREF_BOOTED = "booted";

    /** Decided once per application (process): the launch's two callers ask from different threads. */
    private static final Map<Context, Boolean> FIRST_BOOT = new WeakHashMap<>();

    private Util() {
    }

    /**
     * @return Unityビルド (ネイティブ実装を使わない設定) の場合true
     */
    public static boolean isUnitySdk() {
        return DmmSdk.getSettings().isNotUseNativeImplementation();
    }

    public static boolean isStaging() {
        return DmmSdkSetting.ENVIRONMENT_STAGING.equals(DmmSdk.getSettings().getEnvironment());
    }

    public static boolean isProductionRelease() {
        return DmmSdkSetting.DEVELOPMENT_MODE_RELEASE.equals(DmmSdk.getSettings().getDevelopmentMode()) && !isStaging();
    }

    /**
     * @return インストール後の初回起動の場合true
     */
    public static boolean isFirstBoot(Context context) {
        Context application = context.getApplicationContext();
        synchronized (FIRST_BOOT) {
            Boolean firstBoot = FIRST_BOOT.get(application);
            if (firstBoot == null) {
                SharedPreferences preferences = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                firstBoot = !preferences.getBoolean(PREF_BOOTED, false);
                preferences.edit().putBoolean(PREF_BOOTED, true).apply();
                FIRST_BOOT.put(application, firstBoot);
            }
            return firstBoot;
        }
    }

    /**
     * @return 初回起動で広告SDKの初回起動イベントを送る場合true (エンドポイント取得の前に待つ)
     */
    public static boolean isWaitForFirstBoot(Context context) {
        return isFirstBoot(context) && isProductionRelease() && DmmSdk.getSettings().isSetAiadEventId();
    }
}
