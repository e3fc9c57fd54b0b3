/*
 * Stands in for the ad SDK when no events should be sent. Each method only writes a debug log
 * line; it keeps no state and writes no preferences.
 */
package com.galratix.games.android.marketing.impl;

import android.content.Context;

import com.galratix.games.android.marketing.AiADSdk;
import com.galratix.games.log.Log;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

/**
 * 広告SDKを使わない場合 (サンドボックス、イベントIDの設定なし): ログに出すだけです.
 */
public class EmptyAiADSdk implements AiADSdk {

    @Override
    public void init(Context applicationContext, DmmGamesSdkSetting settings) {
        Log.debug().println("AIADSDK (not sent) init");
    }

    @Override
    public void boot(Context applicationContext) {
        Log.debug().println("AIADSDK (not sent) boot");
    }

    @Override
    public void signup(String userId) {
        Log.debug().println("AIADSDK (not sent) signup " + userId);
    }

    @Override
    public void spend(String userId, double amount) {
        Log.debug().println("AIADSDK (not sent) spend " + userId + " " + amount);
    }
}
