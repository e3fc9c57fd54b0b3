/*
 * Handles navigation, errors and page events for the login and registration WebView. Each URL goes
 * through handleUrl, which hands mail links, social-login pages and register links lacking the
 * client ID to other apps. It also switches an AuthWebView between its login and register views,
 * and turns a hit on the redirect URI into a single Auth.tokenPublish call. Page start, finish and
 * main-frame errors are passed to the listener, but after the first error start and success are no
 * longer reported. SSL errors always cancel the load.
 */
package com.galratix.asdk.core.anystore.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.galratix.android.lib.auth.Auth;
import com.galratix.android.lib.auth.Define;
import com.galratix.android.lib.auth.listener.AuthWebViewListener;
import com.galratix.android.lib.auth.util.AuthCodeUtils;
import com.galratix.android.lib.auth.view.AuthWebView;
import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.android.lib.coresdk.utility.L;
import com.galratix.android.lib.coresdk.utility.StringUtil;
import com.galratix.asdk.core.util.DmmCommonUtil;

/**
 * Web画面を生成する WebViewClient.
 */
public class AuthWebViewClient  extends WebViewClient {

    /**
     * May be null; the page and error callbacks check it, but the token request passes it to
     * Auth.tokenPublish unchecked.
     */
    private AuthWebViewListener listener;

    /**
     * Used to launch other apps, read ConfigProperty.REDIRECT_URI and build AuthCodeUtils.
     */
    private Context context;

    /**
     * Set on the first redirect that yields an auth code and never cleared in this class, so later
     * redirect hits return true without a second token request.
     */
    private boolean hasSent = false;
    /**
     * Set by hideErrorPage and never cleared here; after that, onPageStarted and onPageFinished
     * stop notifying the listener, even for later successful loads.
     */
    private boolean errorFlag = false;
    /**
     * Read only when the redirect URI is reached, where it goes to Auth.tokenPublish, so it must
     * be set before then; defaults to true.
     */
    private boolean isMainThread = true;


    public AuthWebViewClient(Context context, AuthWebViewListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isMainThread() {
        return isMainThread;
    }

    public void setMainThread(boolean mainThread) {
        isMainThread = mainThread;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // True means the URL was dealt with here and the WebView must not load it; otherwise the
        // base class decides, which by default lets the WebView load it.
        boolean bReturn = this.handleUrl(view, request.getUrl().toString());
        if(bReturn){
            return bReturn;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older WebViews call only this string overload, so it runs the same handleUrl logic as
        // the request-based one.
        L.d("shouldOverrideUrlLoading" + url);
        boolean bReturn = this.handleUrl(view, url);
        if (bReturn) {
            return bReturn;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }


    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
        super.onReceivedError(view, request, error);
        // The request-based callback handles API 23 and later, and the legacy one handles earlier
        // levels, so each error reaches hideErrorPage once. The legacy one reports the page only,
        // so here a failed image or script of the page is left out too.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
            hideErrorPage(view,error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hideErrorPage(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate problem stops the load; nothing is shown and the listener is not told
        // from here.
        handler.cancel();
    }


    /**
     * loadUrl && onPageFinished - Start
     */

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        super.onPageStarted(view, url, favicon);
        if(!errorFlag && listener != null) {
            listener.onWebViewLoadStart(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        if(!errorFlag && listener != null) {
            listener.onWebViewLoadSuccess(url);
        }
    }

    /**
     * loadUrl && onPageFinished - End
     */


    private boolean handleUrl(WebView view, String url) {
        // Branches are tried in order and the first match wins, so a register URL that also
        // contains the redirect URI is handled as a register link. Returning false leaves the load
        // to the WebView.
        if (StringUtil.isBlank(url)) {
            L.d("URL is brank.");
            return false;
        }

        // 必ずAuthWebView
        if (!(view instanceof AuthWebView)) {
            L.d("No AuthWebView.");
            return false;
        }

        AuthWebView authWebView = (AuthWebView) view;

        // Mail links go to a mail app through ACTION_SENDTO and are never loaded in the page.
        if (MailTo.isMailTo(url)) {
            L.d("URL is Mail.");
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } else if (url.matches("^(https?):\\/\\/www.(portal-one|portal-two).example/my/-/login/(=\\/.*|\\?.*|$)$")) {
            L.d("URL is Login.");
            // アカウント作成画面表示中のみ、ログイン画面に切り替える
            if (AuthWebView.ViewType.REGISTER.equals(authWebView.getViewType())) {
                // Stopping the load and clearing history and cache (disk files included) means
                // going back cannot return to the register pages; loadLogin keeps the view's
                // general setting.
                authWebView.stopLoading();
                authWebView.clearHistory();
                authWebView.clearCache(true);
                authWebView.loadLogin(authWebView.isGeneral());
                return true;
            }
            // Outside the register view, a login URL loads in place.
            return false;
        } else if (url.startsWith("https://www.portal-one.example/my/-/register/") || url.startsWith("https://www.portal-two.example/my/-/register/")) {
            L.d("URL is Register.");
            //外部ブラウザを起動して作成
            if(!url.contains(Define.CLIENT_ID)){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true;
            }
            if (AuthWebView.ViewType.LOGIN.equals(authWebView.getViewType())) {
                authWebView.stopLoading();
                authWebView.clearHistory();
                authWebView.clearCache(true);
                authWebView.loadRegister(authWebView.isGeneral());
                return true;
            }
            return false;

        } else if (url.equalsIgnoreCase("https://www.portal-two.example/my/-/social-login/link-list/") ||
                url.equalsIgnoreCase("https://www.portal-one.example/my/-/social-login/link-list/")) {
            // Exact, case-insensitive match on the link-list page, which always opens outside the
            // WebView.
            L.d("URL is SocialLink.");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            return true;
        } else if (url.contains("https://www.portal-one.example/my/-/social-login/app-redirect/=/")
                || url.contains("https://www.portal-two.example/my/-/social-login/app-redirect/=/")) {
            L.d("URL is SocialRedirect.");
            // 外部ブラウザで開く
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(context, Uri.parse(url));

            // The tag is set after handing the URL to a Custom Tab; the WebView itself does not
            // load the redirect page.
            view.setTag(Define.TAG_WEB_VIEW_CONTINUE);

            return true;
        } else if (url.contains(ConfigProperty.REDIRECT_URI.getValue(context))) {
            L.d("URL is LoginSuccess.");
            String authCode = getAuthCode(url);
            // A blank code (missing from the URL, or the same as the saved one) still returns
            // true, so the WebView never loads the redirect URI.
            if (StringUtil.isBlank(authCode)) {
                L.d("認可コードの取得に失敗しました");
                return true;
            }
            if (hasSent == true) {
                return true;
            }
            hasSent = true;
            Auth.tokenPublish(context, listener, authCode, isMainThread);
            return true;
        } else {
            // Every other URL returns false and loads normally in the WebView.
            L.d("Do no process.");
        }
        return false;
    }

    private void hideErrorPage(WebView view, int errorCode, String description, String failingUrl) {
        // The flag is set before the listener hears of the failure, so no start or success
        // callback can follow it.
        errorFlag = true;
        // Uses the same substring test as handleUrl's redirect branch.
        if (failingUrl.contains(ConfigProperty.REDIRECT_URI.getValue(context))) {
            // リダイレクトURIのエラーページを表示しないよう、空ページを読み込む
            view.loadUrl("");
        }
        if (listener != null) {
            listener.onWebViewLoadFail(errorCode, description, failingUrl);
        }
    }

    /**
     * 認可コードの処理
     *
     * @param url 認可コードパース対象url
     * @return String 認可コード
     */
    private String getAuthCode(String url){
        // Gives "" when the URL has no code or its code equals the saved one. For example, saved
        // abc with URL abc gives "", while saved abc with URL xyz saves xyz and returns what save
        // returns.
        AuthCodeUtils authCodeUtils = new AuthCodeUtils(context);
        String authCodeFromUrl = authCodeUtils.getFromUrl(Uri.parse(url));
        if (StringUtil.isBlank(authCodeFromUrl)) {
            return "";
        }
        String authCodeFromSharedPreference = authCodeUtils.getFromSharedPreference();
        //保存済みの認可コードがない場合の処理
        if(StringUtil.isBlank(authCodeFromSharedPreference)){
            //新しい認可コードの保存
            return authCodeUtils.save(authCodeFromUrl);
        }else if(authCodeFromSharedPreference.equals(authCodeFromUrl)){
            return "";
        }else{
            //新しい認可コードの保存
            return authCodeUtils.save(authCodeFromUrl);
        }
    }

    protected static boolean isLoginUrl(String url) {
        // Only portal-one's https login prefix counts, so portal-two and the http login URLs
        // accepted by handleUrl's pattern return false here.
        if (DmmCommonUtil.isEmpty(url)) {
            return false;
        }
        // ログイン画面のurlの開始文字列は以下のみとする
        if (url.startsWith("https://www.portal-one.example/my/-/login/")) {
            return true;
        }
        return false;
    }
}
