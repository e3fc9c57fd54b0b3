/*
 * Forwards wrapper calls to AIADSDK for Unity production builds. Boot, sign-up, login and upgrade
 * calls catch and print exceptions. syncWithOlgId is sent as a sign-up event under a fixed id, and
 * spend is refused.
 */
package com.galratix.asdk.api.dmp;

import android.content.Context;

import com.a_i_ad.AIADSDK;
import com.galratix.asdk.api.DmmSdk;

public final class AiadSdkWrapperUnity implements IAiadSdkWrapper {

	// for Unity
	// syncWithOlgId で送信する signUp イベントのID
	private final static long SYNC_WITH_OLGID_EVENT_ID = 1164;

	@Override
	public void init(Context context) {
		// Unlike the other methods, a failure in AIADSDK.init is not caught and propagates to
		// AiadSdkWrapper.init.
		AIADSDK.init(context);
	}

	@Override
	public void firstBoot() {
		try { AIADSDK.boot(DmmSdk.getSettings().getFirstBootEventIds());
		} catch (Exception e) {	e.printStackTrace(); }
	}

	@Override
	public void boot() {
		try { AIADSDK.boot(DmmSdk.getSettings().getBootEventIds());
		} catch (Exception e) {	e.printStackTrace(); }
	}

	@Override
	public void syncWithOlgId(String olgId) {
		// The olgId goes in the member id slot of a sign-up event with id 1164.
		try { AIADSDK.signUp(SYNC_WITH_OLGID_EVENT_ID, olgId);
		} catch (Exception e) {	e.printStackTrace(); }
	}

	@Override
	public void signUp(long eventId, String memberId) {
		try { AIADSDK.signUp(eventId, memberId);
		} catch (Exception e) {	e.printStackTrace(); }
	}

	@Override
	public void spend(long eventId, String memberId, double price) {
		// Throws without sending, so AiadSdkWrapper.spend receives the exception from its first
		// call.
		throw new UnsupportedOperationException();
	}

	@Override
	public void login(long eventId, String memberId) {
		try { AIADSDK.login(eventId, memberId);
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void upgrade(long eventId, String memberId) {
		try { AIADSDK.promote(eventId, memberId);
		} catch (Exception e) { e.printStackTrace(); }
	}
}
