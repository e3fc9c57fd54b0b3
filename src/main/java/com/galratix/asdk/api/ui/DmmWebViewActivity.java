/*
 * Shows one SDK web page, chosen by the "PAGE" number or given directly as a "URL" extra, with
 * JavaScript and DOM storage enabled. onCreateInternal reads the page number, sets the title from
 * the title config, puts the unique and secure ids into cookies, loads the URL with the custom
 * headers and schedules the timeout. PageClient routes navigation: the complete URL goes to
 * complete, a main-frame error goes to fail, and a finished page cancels the timeout. complete,
 * fail and onDestroy each remove any pending timeout.
 */
package com.galratix.asdk.api.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.TaskEvent;
import com.galratix.asdk.core.CoreSetting;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.WebViewEndpointConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDKのWebページ (extra "PAGE": 1 プロフィール、2 サポート、3 お問い合わせ、4 設定、5 招待、6 決済、
 * 7 ポイント、9 プロフィール登録; extra "URL" があればそのURLを開きます)。
 * <p>
 * A page says it is done by navigating to {@link #COMPLETE_URL}, with its results as "result"
 * parameters (dmmsdk://complete?result=a&amp;result=b). The screen then sends event 258 with
 * "__RESULT" (one String, or a List of them) and ends with RESULT_OK; the profile pages (1 and 9)
 * first send event 262 of class 274. The close button and back send 259 and RESULT_CANCELED; a load
 * error or the settings' web-view timeout (ms, 0: none) sends 260 and ends with RESULT_CANCELED.
 */
public class DmmWebViewActivity extends DmmBaseActivity {

    public static final String EXTRA_PAGE = "PAGE";
    public static final String EXTRA_URL = "URL";
    public static final String COMPLETE_URL = "dmmsdk://complete";

    /**
     * Bound to the main looper, so the timeout and the deferred failure run on the UI thread,
     * where the WebView may be used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted once after loadUrl. onPageFinished, complete, fail and onDestroy all remove it, so it
     * fires only when no page finishes within the delay.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail("タイムアウトしました。");
        }
    };
    private WebView webView;
    /**
     * Is 0 when the extra is missing, which maps to CLASS_UNKNOWN and to no URL.
     */
    private int page;

    @Override
    protected int getClassType() {
        // There is no case 8, so page 8 is handled like any unknown number.
        switch (page) {
            case 1:
                return TaskEvent.CLASS_PROFILE_DIALOG;
            case 2:
                return TaskEvent.CLASS_SUPPORT_DIALOG;
            case 3:
                return TaskEvent.CLASS_INQUIRY_DIALOG;
            case 4:
                return TaskEvent.CLASS_SETTING_DIALOG;
            case 5:
                return TaskEvent.CLASS_INVITE_DIALOG;
            case 6:
                return TaskEvent.CLASS_PAYMENT_DIALOG;
            case 7:
                return TaskEvent.CLASS_POINT_DIALOG;
            case 9:
                return TaskEvent.CLASS_REGISTER_PROFILE;
            default:
                return TaskEvent.CLASS_UNKNOWN;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        // page is read first because pageOf and getClassType depend on it.
        page = getIntent().getIntExtra(EXTRA_PAGE, 0);
        setContentView(R.layout.activity_dmm_webview);
        // The title comes from the same page switch, so an unknown page gives a null title.
        setTitle(pageOf(DmmSdkCore.getWebViewTitleConfig()));

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                getProgressBar().setProgress(newProgress);
            }
        });
        webView.setWebViewClient(new PageClient());

        String url = getIntent().getStringExtra(EXTRA_URL);
        // An explicit URL takes precedence over the page's configured endpoint, but the page
        // number still sets the title and the event class.
        if (url == null) {
            url = pageOf(DmmSdkCore.getWebViewEndpoints());
        }
        // The cookies are set before loading, so the first request already carries the login.
        setLoginCookies(DmmSdkCore.getSettings().getUniqueId(), DmmSdkCore.getSettings().getSecureId());
        Map<String, String> headers = new HashMap<>();
        headers.put(CoreSetting.CUSTOM_HEADER_KEY, CoreSetting.CUSTOM_HEADER_PACKAGE_NAME + "/" + CoreSetting.CUSTOM_HEADER_OS_NAME);
        headers.put(CoreSetting.CUSTOM_HEADER_SP_KEY, CoreSetting.CUSTOM_HEADER_SP_VALUE);
        // Posting the failure defers fail until onCreateInternal has returned, so the activity is
        // finished after creation rather than in the middle of it.
        if (url == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fail("ページがありません: " + page);
                }
            });
            return;
        }
        webView.loadUrl(url, headers);
        // A value of 0 or less schedules no timeout; e.g. 30000 fails the screen after 30 s unless
        // a page finishes first.
        long timeoutMillis = DmmSdk.getSettings().getWebViewTimeoutValue();
        if (timeoutMillis > 0) {
            handler.postDelayed(timeout, timeoutMillis);
        }
    }

    /**
     * Puts the login (unique id, secure id) into the web view's cookies of the SDK's sites.
     */
    public static void setLoginCookies(String uniqueId, String secureId) {
        // Both cookies are written for each domain in COOKIE_DOMAINS, using its https URL and a
        // matching domain attribute. A null id is written as the text "null".
        CookieManager cookies = CookieManager.getInstance();
        for (CharSequence domain : CoreSetting.COOKIE_DOMAINS) {
            String cookieUrl = "https://" + domain;
            cookies.setCookie(cookieUrl, CoreSetting.COOKIE_UNIQUEID + "=" + uniqueId + "; domain=" + domain);
            cookies.setCookie(cookieUrl, CoreSetting.COOKIE_SECUREID + "=" + secureId + "; domain=" + domain);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history, and only at the first page does it act
        // like the close button.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            onCloseButtonClick();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps the timeout from running fail on a destroyed activity.
        handler.removeCallbacks(timeout);
        super.onDestroy();
    }

    /**
     * The page's entry in the config (its URL, or its title in WebViewTitleConfig), or null for a
     * page without one.
     */
    private String pageOf(WebViewEndpointConfig config) {
        // Uses the same page numbers as getClassType. It serves both endpoint URLs and titles
        // because both configs are WebViewEndpointConfig objects.
        switch (page) {
            case 1: return config.getProfile();
            case 2: return config.getSupport();
            case 3: return config.getInquiry();
            case 4: return config.getSetting();
            case 5: return config.getInvite();
            case 6: return config.getPayment();
            case 7: return config.getPoint();
            case 9: return config.getRegisterProfile();
            default: return null;
        }
    }

    private void complete(Uri uri) {
        handler.removeCallbacks(timeout);
        Map<String, Object> parameters = new HashMap<>();
        List<String> results = uri.getQueryParameters("result");
        if (results.size() == 1) {
            parameters.put(TaskEvent.KEY_RESULT, results.get(0));
        } else if (results.size() > 1) {
            parameters.put(TaskEvent.KEY_RESULT, results);
        }
        // The result is set before the events are sent and the activity finishes.
        setResult(RESULT_OK);
        // The profile pages also report a success event for the register-profile class before the
        // close event.
        if (page == 1 || page == 9) {
            dispatchTaskEvent(TaskEvent.CLASS_REGISTER_PROFILE, TaskEvent.EVENT_SUCCESS, parameters, null);
        }
        // Every completion then sends the close event with the same parameters.
        dispatchTaskEvent(TaskEvent.EVENT_CLOSE, parameters);
        finish();
    }

    private void fail(String message) {
        // This guard stops a second failure, such as a load error followed by the timeout, from
        // sending another event.
        if (isFinishing()) {
            return;
        }
        handler.removeCallbacks(timeout);
        webView.stopLoading();
        setResult(RESULT_CANCELED);
        // The message is wrapped in an Exception for the event.
        dispatchTaskEvent(new Exception(message));
        finish();
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a prefix match, so any query after the complete URL is accepted. Returning
            // true keeps the WebView from trying to load the custom scheme.
            if (url.startsWith(COMPLETE_URL)) {
                complete(Uri.parse(url));
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload forwards to the String overload, so both callbacks share
            // the same check.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            handler.removeCallbacks(timeout);
            getProgressBar().setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors on subresources such as images are ignored; only a main-document error ends
            // the screen.
            if (request.isForMainFrame()) {
                fail(error.getDescription() + " (" + error.getErrorCode() + ")");
            }
        }
    }
}
