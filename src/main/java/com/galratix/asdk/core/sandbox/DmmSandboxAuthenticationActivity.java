/*
 * Decides whether a sandbox login is still needed and relays the outcome to whoever started this
 * activity. If a unique ID is already stored on the device, it returns RESULT_OK at once.
 * Otherwise, when launched with ACTION_SEND, it opens DmmSandboxLoginActivity for a result. It
 * then maps that reply to RESULT_OK, or to RESULT_CANCELED carrying an error message under
 * "loginErrorMessageFromPortalApp".
 */
package com.galratix.asdk.core.sandbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;
import com.galratix.asdk.core.util.DmmCommonUtil;

public class DmmSandboxAuthenticationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // 端末に保存済みのログイン情報があるかどうかで判断する
        SandboxUserInfo userInfo = new SandboxUserInfo(this);
		String uniqueId = userInfo.getUniqueId();
		// A non-empty stored unique ID counts as an existing login, so no screen is shown at all.
		if(!DmmCommonUtil.isEmpty(uniqueId) ) {
			// 既にログイン情報がある場合は 即RESULT_OKを返す
			setResult(RESULT_OK);
			finish();
			return;
		}
        String action = getIntent().getAction();
        // For any other action the activity neither starts the login screen nor finishes here.
        if(Intent.ACTION_SEND.equals(action)) {
		//SENDアクションで起動した場合を区別する
            Intent intent = new Intent(this, DmmSandboxLoginActivity.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("loginActivityRefererUserOnResult", true);
		    // Request code 3 must match the case handled in onActivityResult.
		    startActivityForResult(intent, 3);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    switch(requestCode){
	        case 3:
                if(resultCode == RESULT_OK){
                    // Success needs both RESULT_OK and a stored unique ID; the login screen writes
                    // that ID into SandboxUserInfo before it returns OK.
                    SandboxUserInfo userInfo = new SandboxUserInfo(this);
          	        String uniqueId = userInfo.getUniqueId();
          	        if(resultCode == RESULT_OK && !DmmCommonUtil.isEmpty(uniqueId) ) {
          	        	// ログイン成功の場合 RESULT_OKを返す
          		        setResult(RESULT_OK,data);
          		        finish();
          		    } else {
                        // ログインエラーの場合
                        Log.d("com.galratix.asdk.core.sandbox","DMMGAME DMMDEFINE REQ_CODE_SANDBOX_LOGIN");
                        returnErrorCode(data.getStringExtra("loginErrorMessageFromPortalApp"));
          		    }
                } else {
                    Log.d("com.galratix.asdk.core.sandbox","DMMGAME DMMDEFINE REQ_CODE_SANDBOX_LOGIN RESULT_NG");
                    // Backing out of the login screen gives no data, and so no message.
                    returnErrorCode(data == null ? null : data.getStringExtra("loginErrorMessageFromPortalApp"));
                }
		    break;
	    default:
            super.onActivityResult(requestCode,resultCode,data);
	    }
	}
	
	/**
	 * Whatever message is passed, null included, goes back under the same extra key the login
	 * screen uses, and the activity finishes with RESULT_CANCELED.
	 */
	private void returnErrorCode(String errorMessage){
        Intent intent = new Intent();
        intent.putExtra("loginErrorMessageFromPortalApp", errorMessage);
        setResult(RESULT_CANCELED, intent);
        finish();
	}
}
