/*
 * Contract shared by the sending, Unity and dry-run wrappers, letting AiadSdkWrapper swap
 * implementations through one static field.
 */
package com.galratix.asdk.api.dmp;

import android.content.Context;

public interface IAiadSdkWrapper {
	void init(Context context);
	void firstBoot();
	void boot();
	void syncWithOlgId(String olgId);
	void signUp(long eventId, String memberId);
	void spend(long eventId, String memberId, double price);
	void login(long eventId, String memberId);
	void upgrade(long eventId, String memberId);
}
