/*
 * Activity with no layout of its own that reports login state to its caller through setResult. On
 * each resume it asks AuthAgent to check the login and then to publish a session id. The result
 * Intent carries the agent's unique and secure ids with RESULT_OK, or an error marker with
 * RESULT_CANCELED. When an activity it started returns cancelled, it answers RESULT_CANCELED with
 * the cancelled marker.
 */
package com.galratix.asdk.core.anystore.auth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.anystore.auth.AuthAgent;

public class DmmGameAuthenticationActivity extends Activity {

    /**
     * Error markers placed under loginErrorMessageFromPortalApp; being package-private, they can
     * be compared against by other classes in this package.
     */
    static final String LOGIN_CANCELLED = "CANCELD_LOGIN";
    static final String LOGIN_FAILED = "LOGIN_FAILED";
    private AuthAgent mAuthAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuthAgent = AuthAgent.getInstance(getApplicationContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result is handled; any other result code leaves the activity open, and
        // onResume then runs the check again.
        if(resultCode == RESULT_CANCELED) {
            final Intent intent = new Intent();
            intent.putExtra("loginErrorMessageFromPortalApp", LOGIN_CANCELLED);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from another screen repeats the whole check.
        super.onResume();

        mAuthAgent.checkLogin(new AuthAgent.CallBack() {
            @Override
            public void onSuccess() {
                Log.d("DmmGameAuth", "in: checkLogin: onSuccess");

                // The session id is requested only after the login check succeeds.
                mAuthAgent.publishDmmSessionId(new AuthAgent.CallBack() {
                    @Override
                    public void onSuccess() {
                        Log.d("DmmGameAuth", "in: publishDmmSessionId: onSuccess");

                        final Intent intent = new Intent();
                        // The caller reads the ids under these two extra keys.
                        intent.putExtra("exploitIdFromPortalApp", mAuthAgent.getUniqueId());
                        intent.putExtra("secureIdFromPortalApp", mAuthAgent.getSecureId());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        Log.d("DmmGameAuth", "in: publishDmmSessionId: onFailure");

                        final Intent intent = new Intent();
                        intent.putExtra("loginErrorMessageFromPortalApp", LOGIN_FAILED);
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure() {
                // A failed check only logs; no result is set, and the activity is not finished
                // here.
                Log.d("DmmGameAuth", "failed to checkLogin");
            }
        }, this);
    }
}
