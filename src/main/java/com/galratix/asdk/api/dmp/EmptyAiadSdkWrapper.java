/*
 * Stands in for AIADSDK when the build is neither staging nor production. Every method only writes
 * a dry-run debug log under the tag AIADSDK and sends nothing, so callers can run the whole event
 * flow without network traffic.
 */
package com.galratix.asdk.api.dmp;

import android.content.Context;
import android.util.Log;

public class EmptyAiadSdkWrapper implements IAiadSdkWrapper {

	@Override
	public void init(Context context) {
		Log.d("AIADSDK", "#### AIAD init(dry run)");
	}
	
	@Override
	public void firstBoot() {
		Log.d("AIADSDK", "#### AIAD (first)boot(dry run)");
	}
	
	@Override
	public void boot()	{
		Log.d("AIADSDK", "#### AIAD boot(dry run)");
	}
	
	@Override
	public void syncWithOlgId(String olgId) {
		Log.d("AIADSDK", "#### AIAD syncWithOlgId(dry run), memberId="+olgId);
	}

	@Override
	public void signUp(long eventId, String memberId) {
		// Logs only the member id, not the event id.
		Log.d("AIADSDK", "#### AIAD signUp(dry run), memberId="+memberId);
	}
	
	@Override
	public void spend(long eventId, String memberId, double price) {
		Log.d("AIADSDK", "#### AIAD spend(dry run) eventId="+eventId+" memberId="+memberId+" amount="+price);
	}
	
	@Override
	public void login(long eventId, String memberId) {
		Log.d("AIADSDK", "#### AIAD login(dry run) eventId="+eventId+" memberId="+memberId);
	}
	
	@Override
	public void upgrade(long eventId, String memberId) {
		Log.d("AIADSDK", "#### AIAD upgrade(dry run) eventId="+eventId+" memberId="+memberId);
	}
}
