/*
 * Sends boot, signup and spend events to the ad SDK. The implementation is picked elsewhere, and
 * init is called before the other methods.
 */
package com.galratix.games.android.marketing;

import android.content.Context;

import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

/**
 * 広告SDKへのイベント送信. イベントIDは設定から取得します.
 */
public interface AiADSdk {

    void init(Context applicationContext, DmmGamesSdkSetting settings);

    /**
     * 起動 (インストール後の初回は初回起動イベント).
     */
    void boot(Context applicationContext);

    void signup(String userId);

    void spend(String userId, double amount);
}
