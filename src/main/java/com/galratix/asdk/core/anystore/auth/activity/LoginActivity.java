/*
 * Shows the login web page in an AuthWebView. When the AuthActivity listener reports a completed
 * login, it refreshes the agent's user hash, shows a toast and returns RESULT_OK.
 */
package com.galratix.asdk.core.anystore.auth.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.galratix.android.lib.auth.listener.AuthWebViewListener;
import com.galratix.android.lib.auth.view.AuthWebView;
import com.galratix.asdk.core.anystore.view.AuthWebViewClient;
import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.asdk.R;
import com.galratix.asdk.core.Log;

public class LoginActivity extends AuthActivity
        implements AuthWebViewListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because it sets mIsGeneral and mAuthAgent, which loadLogin and
        // onCompleteLogin use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_login);

        Log.d("LoginActivity", "onCreate");
        Log.d("LoginActivity", "client_id: " + ConfigProperty.CLIENT_ID.getValue(getApplicationContext()));
        // init
        AuthWebView webView = (AuthWebView) findViewById(R.id.loginWebView);
        // The client reports page events back to this activity as its listener.
        webView.setWebViewClient(new AuthWebViewClient(getApplicationContext(), this));
        // Passing true also clears disk files, so the login page is not served from an earlier
        // cache.
        webView.clearCache(true);

        WebSettings settings = webView.getSettings();
        // JavaScript is turned on before the page is loaded.
        settings.setJavaScriptEnabled(true);

        // load
        webView.loadLogin(mIsGeneral);
    }

    @Override
    public void onCompleteLogin() {
        // The user hash is refreshed before the result is set and the activity closes.
        mAuthAgent.refreshUserHash();
        Toast.makeText(this, getString(R.string.msg_login), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

}
