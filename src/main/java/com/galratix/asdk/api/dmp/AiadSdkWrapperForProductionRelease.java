/*
 * Forwards wrapper calls to AIADSDK, and every call except syncWithOlgId catches and prints
 * exceptions so they do not reach the caller. firstBoot and boot both call AIADSDK.boot and differ
 * only in which event id list they read from settings. upgrade is sent as AIADSDK.promote.
 */
package com.galratix.asdk.api.dmp;

import android.content.Context;

import com.a_i_ad.AIADSDK;
import com.galratix.asdk.api.DmmSdk;

class AiadSdkWrapperForProductionRelease implements IAiadSdkWrapper {
	/**
	 * Package-private, so only classes in this package, such as AiadSdkWrapper.generateInstance,
	 * can create it.
	 */
	AiadSdkWrapperForProductionRelease() {
		
	}
	
	@Override
	public void init(Context applicationContext) {
		try { AIADSDK.init(applicationContext);
		} catch (Exception e) {	e.printStackTrace(); }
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
	public void signUp(long eventId, String memberId) {
		try { AIADSDK.signUp(eventId, memberId);
		} catch (Exception e) {	e.printStackTrace(); }
	}
	
	@Override
	public void spend(long eventId, String memberId, double price) {
		try { AIADSDK.spend(eventId, memberId, price);
		} catch (Exception e) {	e.printStackTrace(); }
	}

	@Override
	public void syncWithOlgId(String olgId) {
		// Not caught here, so the exception reaches the caller of AiadSdkWrapper.syncWithOlgId.
		throw new UnsupportedOperationException();
	}

	@Override
	public void login(long eventId, String memberId) {
		try { AIADSDK.login(eventId, memberId);
		} catch (Exception e) {	e.printStackTrace(); }
	}
	
	@Override
	public void upgrade(long eventId, String memberId) {
		try { AIADSDK.promote(eventId, memberId);
		} catch (Exception e) { e.printStackTrace(); }
	}
}
