/*
 * Routes tracking events (boot, sign-up, login, upgrade, spend, id sync) to one IAiadSdkWrapper
 * held in a static field, which generateInstance picks by build type. init creates that instance
 * when it is absent. init must come before any other call, because the other methods use the field
 * without a null check. Most methods send only when settings report an event id is set. They loop
 * over the configured event id lists, so each id gets its own call.
 */
package com.galratix.asdk.api.dmp;

import android.content.Context;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.util.Util;

public final class AiadSdkWrapper {
	private final static long GAME_STORE_COMMON_SPEND_ID = 1474;
	private final static long BROWSER_COMMON_SPEND_ID = 984;
	private static IAiadSdkWrapper sAiadSdkWrapperInstance;
	
	/**
	 * インスタンス生成
	 * ProductionReleaseの場合、大元のSDKを利用してイベント送信します。
	 * StagingReleaseの場合、例外発生を握りつぶして様子見送信します。
	 * else, イベント送信は行いません。
	 */
	public static void generateInstance() {
		// Staging builds get the same sending wrapper as non-Unity production builds. Builds that
		// are neither staging nor production get the logging-only EmptyAiadSdkWrapper.
		if(Util.isStaging()) {
			sAiadSdkWrapperInstance = new AiadSdkWrapperForProductionRelease();
		} else if(Util.isProductionRelease()) {
			if (Util.isUnitySdk()) {
				sAiadSdkWrapperInstance = new AiadSdkWrapperUnity();
			} else {
				sAiadSdkWrapperInstance = new AiadSdkWrapperForProductionRelease();
			}
		} else {
			sAiadSdkWrapperInstance = new EmptyAiadSdkWrapper();
		}
	}
	
	/**
	 * インスタンスの削除
	 * テスト時、元のインスタンスをクリアして差し替えるためのメソッド
	 */
	public static void clearInstance() {
		// After clearing, the next init builds a new instance, and any other call before that
		// throws NullPointerException.
		sAiadSdkWrapperInstance = null;
	}

	public static void init(Context context) {
		if(sAiadSdkWrapperInstance == null) {
			generateInstance();
		}
		sAiadSdkWrapperInstance.init(context);
	}

	public static void firstBoot() {
		if (DmmSdk.getSettings().isSetAiadEventId()) {
			sAiadSdkWrapperInstance.firstBoot();
		}
	}

	public static void boot() {
		if (DmmSdk.getSettings().isSetAiadEventId()) {
			sAiadSdkWrapperInstance.boot();
		}
	}
	
	public static void signUp(String memberId) {
		if (DmmSdk.getSettings().isSetAiadEventId()) {
			// An empty id list sends nothing, even when the gate is open.
			for (Long eventId : DmmSdk.getSettings().getSignUpEventIds()) {
				sAiadSdkWrapperInstance.signUp(eventId, memberId);
			}
		}
	}

	public static void syncWithOlgId(String olgUserId) {
		if (DmmSdk.getSettings().isSetAiadEventId()) {
			sAiadSdkWrapperInstance.syncWithOlgId(olgUserId);
		}
	}

	/**
	 * Not gated by isSetAiadEventId. With two configured spend ids it makes four calls: those two
	 * ids, then 1474 and 984, each with the same user id and price.
	 */
	public static void spend(double price) {
		final String memberId = DmmSdkCore.getSettings().getUserId();

		// spend
		for (Long eventId : DmmSdk.getSettings().getSpendEventIds()) {
			sAiadSdkWrapperInstance.spend(eventId, memberId, price);
		}

		// ali common spend
		sAiadSdkWrapperInstance.spend(GAME_STORE_COMMON_SPEND_ID, memberId, price);
		sAiadSdkWrapperInstance.spend(BROWSER_COMMON_SPEND_ID, memberId, price);
	}

	public static void login(String memberId) {
		if (DmmSdk.getSettings().isSetAiadEventId()) {
			for (Long eventId : DmmSdk.getSettings().getLoginEventIds()) {
				sAiadSdkWrapperInstance.login(eventId, memberId);
			}
		}
	}
	
	public static void upgrade(String memberId) {
		if(DmmSdk.getSettings().isSetAiadEventId()) {
			for (Long eventId : DmmSdk.getSettings().getUpgradeEventIds()) {
				sAiadSdkWrapperInstance.upgrade(eventId, memberId);
			}
		}
	}
}
