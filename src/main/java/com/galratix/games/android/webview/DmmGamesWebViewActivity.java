/*
 * Loads one page in a WebView, with the login cookies set and an optional timeout on a main-thread
 * Handler. Every load posts the timeout; a finished page removes it, while the timeout, a
 * main-frame error, completion, cancel and destroy each remove it as well. The user-ID callback is
 * a static field shared by all instances, so it must be set before the page completes.
 */
package com.galratix.games.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.games.android.menu.store.optional.R;
import com.galratix.games.http.DmmGamesHttp;

/**
 * Store SDKのWebページ (決済、プロフィール登録). extra: bundlePageUrl, bundlePageTitle,
 * bundleUniqueId / bundleSecureId (ログインのCookie), bundleTimeoutMillis, bundleDevelopmentMode.
 * <p>
 * As with the asdk's DmmWebViewActivity, a page says it is done by navigating to
 * dmmsdk://complete (RESULT_OK); a user_id parameter there is the user id of a new registration,
 * handed to the set-user-id callback. Close and back (with no history) end with RESULT_CANCELED.
 * A load error or the timeout shows the error page, whose button loads the page again.
 */
public class DmmGamesWebViewActivity extends Activity {

    /**
     * Static and volatile: it outlives each activity and is read on the UI thread when the page
     * completes.
     */
    private static volatile DmmGamesSetUserIdCallback setUserIdCallback;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel exactly the timeout that load posted.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            showErrorPage();
        }
    };
    private WebView webView;
    private String pageUrl;
    /**
     * 0, which is also the default when the extra is missing, means no timeout.
     */
    private long timeoutMillis;

    public static void setSetUserIdCallback(DmmGamesSetUserIdCallback callback) {
        setUserIdCallback = callback;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        ((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("bundlePageTitle"));
        findViewById(R.id.btn_close).setOnClickListener(v -> cancel());
        findViewById(R.id.web_view_error_button_reload).setOnClickListener(v -> load());

        pageUrl = getIntent().getStringExtra("bundlePageUrl");
        timeoutMillis = getIntent().getLongExtra("bundleTimeoutMillis", 0);
        // The cookies are set before the first load, so the very first request already carries the
        // login.
        DmmWebViewActivity.setLoginCookies(getIntent().getStringExtra("bundleUniqueId"),
                getIntent().getStringExtra("bundleSecureId"));

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(DmmGamesHttp.getUserAgent());
        final ProgressBar progress = findViewById(R.id.title_progress);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Completion URLs are never loaded; any other URL loads in this WebView.
                if (url.startsWith(DmmWebViewActivity.COMPLETE_URL)) {
                    complete(Uri.parse(url));
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The newer overload passes its request on to the string version, so both API
                // levels follow one rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                handler.removeCallbacks(timeout);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images or scripts are ignored; only the page
                // itself switches to the error page.
                if (request.isForMainFrame()) {
                    showErrorPage();
                }
            }
        });
        load();
    }

    private void load() {
        // Hides the error page again, since this runs for the reload button as well as at start.
        findViewById(R.id.web_view_error_page).setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(pageUrl);
        if (timeoutMillis > 0) {
            handler.postDelayed(timeout, timeoutMillis);
        }
    }

    private void showErrorPage() {
        handler.removeCallbacks(timeout);
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        findViewById(R.id.web_view_error_page).setVisibility(View.VISIBLE);
    }

    private void complete(Uri uri) {
        handler.removeCallbacks(timeout);
        String userId = uri.getQueryParameter("user_id");
        // A user_id parameter is passed on only if a callback is set; either way, the result is
        // RESULT_OK.
        if (userId != null && setUserIdCallback != null) {
            setUserIdCallback.onSetUserId(userId);
        }
        setResult(RESULT_OK);
        finish();
    }

    private void cancel() {
        handler.removeCallbacks(timeout);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the web history first, and cancels only when there is no page to
        // return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout from showing the error page after the activity is gone.
        handler.removeCallbacks(timeout);
        super.onDestroy();
    }
}
