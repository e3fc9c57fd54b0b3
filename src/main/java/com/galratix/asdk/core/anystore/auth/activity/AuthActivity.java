/*
 * Base for login screens that receive token and web-view events. It closes with a network-error
 * toast when offline or when login fails, closes on cancel, and reads from the launching intent
 * whether the general login is wanted. Subclasses supply onCompleteLogin and use mAuthAgent.
 */
package com.galratix.asdk.core.anystore.auth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.galratix.android.lib.auth.listener.TokenEventListener;
import com.galratix.android.lib.auth.listener.WebViewEventListener;
import com.galratix.android.lib.auth.util.HttpError;
import com.galratix.android.lib.coresdk.utility.AndroidUtil;
import com.galratix.asdk.R;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.anystore.auth.AuthAgent;

public abstract class AuthActivity extends Activity
        implements TokenEventListener, WebViewEventListener {

    /**
     * Replaced in onCreate by the IS_GENERAL extra, which itself defaults to true.
     */
    protected boolean mIsGeneral = true;
    protected AuthAgent mAuthAgent;

    public interface Extra {
        String IS_GENERAL = "is_general";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AuthActivity", "onCreate");
        // finish only schedules the close, so the agent lookup and the extra read below still run.
        if (!AndroidUtil.isOnline(this)) {
            Log.d("AuthActivity", "not isOnline");
            Toast.makeText(this, getResources().getText(R.string.error_network_message), Toast.LENGTH_LONG).show();
            finish();
        }
        // Passing the application context means the agent gets no reference to this activity.
        mAuthAgent = AuthAgent.getInstance(getApplicationContext());
        mIsGeneral = getIntent().getBooleanExtra(Extra.IS_GENERAL, true);
    }

    @Override
    public void onStartPublishToken() {

    }

    @Override
    public void onFailedLogin(HttpError error) {
        Toast.makeText(this, getString(R.string.error_network_message), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Abstract so that each subclass decides what a completed login does.
     */
    @Override
    public abstract void onCompleteLogin();

    @Override
    public void onCancelLogin() {
        finish();
    }

    /**
     * Web-view load events are ignored here; subclasses may override them.
     */
    @Override
    public void onWebViewLoadStart(String url) {

    }

    @Override
    public void onWebViewLoadSuccess(String url) {

    }

    @Override
    public void onWebViewLoadFail(int errorType, String description, String failingUrl) {
    }

}
