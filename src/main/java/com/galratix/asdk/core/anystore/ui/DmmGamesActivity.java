/*
 * Base activity that runs authentication through DmmGameAuthenticationActivity behind a spinner
 * and turns its result into one of four abstract callbacks. authToDmm or isAutoLogin sets status
 * to AUTH_STATUS_START, shows a non-cancelable progress dialog and starts that screen for a
 * result. onActivityResult dismisses the dialog, reads the two portal ids and the error message
 * from the returned intent, records success or failure in status, and calls the matching subclass
 * hook. Subclasses must pass request codes they don't handle on to this onActivityResult, so that
 * codes 30000 and 40000 reach it.
 */
package com.galratix.asdk.core.anystore.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.galratix.asdk.core.anystore.auth.activity.DmmGameAuthenticationActivity;

import com.galratix.asdk.core.util.DmmCommonUtil;

public abstract class DmmGamesActivity extends Activity {

    /**
     * These two codes pick which pair of callbacks onActivityResult calls, so a subclass's own
     * request codes must differ from both.
     */
    public final static int REQUEST_CODE_LOGIN = 30000;
    public final static int REQUEST_CODE_AUTOLOGIN = 40000;
    /**
     * Replaced on each auth start; onActivityResult dismisses whichever dialog is current, if it
     * is still showing.
     */
    private ProgressDialog progress;

    /**
     * Private and never set to AUTH_STATUS_PORTAL_NOTFOUND here, so getAuthStatus reports only
     * start (0), success (1) or failure (10).
     */
    private int status;
    public final static int AUTH_STATUS_START = 0;
    public final static int AUTH_STATUS_SUCCESS = 1;
    public final static int AUTH_STATUS_FAILED = 10;
    public final static int AUTH_STATUS_PORTAL_NOTFOUND = 20;

    public void authToDmm() {
        status = AUTH_STATUS_START;
        // setCancelable(false) keeps the back button from closing the spinner, so it stays up
        // until onActivityResult dismisses it.
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage("認証処理中...");
        progress.setCancelable(false);
        progress.show();

        Intent i = new Intent(this, DmmGameAuthenticationActivity.class);
        startActivityForResult(i, REQUEST_CODE_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dismiss comes before the switch, so the spinner also closes for request codes that
        // go to the default branch.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Backing out of the authentication screen gives no data: an empty result, a failure.
        Intent result = data != null ? data : new Intent();
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                String exploitId = result.getStringExtra("exploitIdFromPortalApp");
                String secureId = result.getStringExtra("secureIdFromPortalApp");
                // Success needs RESULT_OK and both ids non-empty according to DmmCommonUtil.isEmpty.
                // Anything else, including a missing id, goes to the failure path with the
                // portal's error message, which may be null.
                if (resultCode == Activity.RESULT_OK && !DmmCommonUtil.isEmpty(exploitId) && !DmmCommonUtil.isEmpty(secureId)) {
                    status = AUTH_STATUS_SUCCESS;
                    onDmmAuthSuccess(exploitId, secureId);
                } else {
                    status = AUTH_STATUS_FAILED;
                    String errorMsg = result.getStringExtra("loginErrorMessageFromPortalApp");
                    onDmmAuthFailed(errorMsg);
                }
                break;
            // Same checks as the login branch, reported through the auto-login callbacks instead.
            case REQUEST_CODE_AUTOLOGIN:
                String exploitIdAutologin = result.getStringExtra("exploitIdFromPortalApp");
                String secureIdAutologin = result.getStringExtra("secureIdFromPortalApp");
                if (resultCode == Activity.RESULT_OK && !DmmCommonUtil.isEmpty(exploitIdAutologin) && !DmmCommonUtil.isEmpty(secureIdAutologin)) {
                    status = AUTH_STATUS_SUCCESS;
                    onDmmAutoAuthSuccess(exploitIdAutologin, secureIdAutologin);
                } else {
                    status = AUTH_STATUS_FAILED;
                    String errorMsg = result.getStringExtra("loginErrorMessageFromPortalApp");
                    onDmmAutoAuthFailed(errorMsg);
                }
                break;
            default:
                // Codes other than the two auth codes get Activity's own handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public abstract void onDmmAuthSuccess(String exploitId, String secureId);

    public abstract void onDmmAuthFailed(String errorMsg);

    public abstract void onDmmAutoAuthSuccess(String exploitId, String secureId);

    public abstract void onDmmAutoAuthFailed(String errorMsg);

    public int getAuthStatus() {
        return status;
    }

    /**
     * Runs the same steps as authToDmm and also starts the screen under REQUEST_CODE_LOGIN, so its
     * result takes the login branch and arrives through onDmmAuthSuccess or onDmmAuthFailed.
     */
    public void isAutoLogin(String uniqueId) {
        status = AUTH_STATUS_START;
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage("認証処理中...");
        progress.setCancelable(false);
        progress.show();

        Intent i = new Intent(this, DmmGameAuthenticationActivity.class);
        startActivityForResult(i, REQUEST_CODE_LOGIN);
    }
}
