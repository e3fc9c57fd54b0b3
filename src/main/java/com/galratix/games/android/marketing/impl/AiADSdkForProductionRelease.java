/*
 * Sends events to AIADSDK using event IDs read from the settings that init stores. boot, signup
 * and spend read that field, so init must run first. Its own first-boot flag is stored in a
 * preference file apart from Util's. Every call to the ad SDK is wrapped, so its exceptions are
 * logged and do not reach the caller.
 */
package com.galratix.games.android.marketing.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.a_i_ad.AIADSDK;
import com.galratix.games.android.marketing.AiADSdk;
import com.galratix.games.log.Log;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

/**
 * 広告SDK (AIADSDK) へ送信します. 広告SDKの例外はログに出して握りつぶします.
 */
public class AiADSdkForProductionRelease implements AiADSdk {

    private static final String PREF_NAME = "dmm_games_aiad";
    private static final String KEY_BOOTED = "booted";

    /**
     * Null until init runs.
     */
    private DmmGamesSdkSetting settings;

    @Override
    public void init(Context applicationContext, DmmGamesSdkSetting settings) {
        this.settings = settings;
        try {
            AIADSDK.init(applicationContext);
        } catch (Exception e) {
            e.printStackTrace(Log.err());
        }
    }

    @Override
    public void boot(Context applicationContext) {
        SharedPreferences preferences = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean firstBoot = !preferences.getBoolean(KEY_BOOTED, false);
        // The flag is set before the send, so if the send throws, the next boot still counts as a
        // later boot.
        preferences.edit().putBoolean(KEY_BOOTED, true).apply();
        try {
            // The first boot sends the first-boot event IDs; every later boot sends the usual boot
            // IDs.
            AIADSDK.boot(firstBoot ? settings.getFirstBootEventIds() : settings.getBootEventIds());
        } catch (Exception e) {
            e.printStackTrace(Log.err());
        }
    }

    @Override
    public void signup(String userId) {
        // The try wraps the whole loop, so an exception for one event ID skips the IDs that follow
        // it.
        try {
            for (Long eventId : settings.getSignupEventIds()) {
                AIADSDK.signUp(eventId, userId);
            }
        } catch (Exception e) {
            e.printStackTrace(Log.err());
        }
    }

    @Override
    public void spend(String userId, double amount) {
        try {
            for (Long eventId : settings.getSpendEventIds()) {
                AIADSDK.spend(eventId, userId, amount);
            }
        } catch (Exception e) {
            e.printStackTrace(Log.err());
        }
    }
}
