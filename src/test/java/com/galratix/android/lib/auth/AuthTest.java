/*
 * Robolectric tests of the auth library through Auth and its helpers. They cover publishing tokens
 * from sign-in codes, refused and tampered publishes, refresh timing, session publishing with its
 * cookie and header, and logout. They also cover login and register URLs, auth-code handling, the
 * auth web view, SNS continuation, offline errors, and the threads HttpClient callbacks run on.
 * Sign-ins and server behaviour go through Host, and each test starts from a logout so no stored
 * tokens or cookies carry over. Events records callbacks by name in arrival order.
 */
package com.galratix.android.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.galratix.android.lib.auth.listener.SessionEventListener;
import com.galratix.android.lib.auth.listener.TokenEventListener;
import com.galratix.android.lib.auth.preference.TokenPreference;
import com.galratix.android.lib.auth.util.AuthCodeUtils;
import com.galratix.android.lib.auth.util.HttpError;
import com.galratix.android.lib.auth.util.NetworkUtils;
import com.galratix.android.lib.auth.util.SNSUtils;
import com.galratix.android.lib.auth.view.AuthWebView;
import com.galratix.android.lib.coresdk.network.HttpCallback;
import com.galratix.android.lib.coresdk.network.HttpClient;
import com.galratix.android.lib.coresdk.network.HttpRequestBuilder;
import com.galratix.android.lib.coresdk.network.HttpResponse;
import com.galratix.android.lib.coresdk.network.openapi.constant.ErrorMessage;
import com.galratix.android.lib.coresdk.network.openapi.model.IssueSessionId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /** Records what the auth library reports. */
    static class Events implements TokenEventListener, SessionEventListener {
        /**
         * Callback names in arrival order; error and session keep the most recent value.
         */
        final List<String> names = new ArrayList<>();
        HttpError error;
        IssueSessionId session;

        /**
         * Both start and startSession count as not ended, so ["startSession"] gives false and
         * ["startSession", "session"] gives true.
         */
        boolean ended() {
            return names.stream().anyMatch(n -> !n.startsWith("start"));
        }

        @Override public void onStartPublishToken() { names.add("start"); }
        @Override public void onCompleteLogin() { names.add("complete"); }
        @Override public void onFailedLogin(HttpError e) { names.add("failed"); error = e; }
        @Override public void onCancelLogin() { names.add("cancel"); }
        @Override public void onStartSession() { names.add("startSession"); }
        @Override public void onCompleteSession(IssueSessionId s) { names.add("session"); session = s; }
        @Override public void onFailedSession(HttpError e) { names.add("failedSession"); error = e; }
        @Override public void onCancelSessions() { names.add("cancelSession"); }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        Auth.logout(context);
    }

    /**
     * Signs in at the default login URL with the login id and a password derived from it. It
     * returns the code query parameter of the redirect that Host.signIn gives back.
     */
    static String code(Context context, String loginId) throws Exception {
        String redirect = Host.signIn(Urls.getDefaultLoginUrl(context, true), loginId, "pass-" + loginId);
        return Uri.parse(redirect).getQueryParameter("code");
    }

    /**
     * Waits on ended, so the returned events already hold the final callback.
     */
    static Events publish(Context context, String code) {
        Events events = new Events();
        Auth.tokenPublish(context, events, code);
        Host.await(events::ended);
        return events;
    }

    @Test
    public void tokenPublishStoresVerifiedTokens() throws Exception {
        Events events = publish(context, code(context, "alice"));
        // The exact list also shows that no failure or cancel callback arrived.
        assertEquals(List.of("start", "complete"), events.names);
        assertTrue(Auth.isLogin(context));
        assertEquals("Bearer", Auth.getTokenType(context));
        assertEquals("openid", Auth.getTokenScope(context));
        assertFalse(Auth.getRefreshToken(context).isEmpty());
        // The ID token has three dot-separated parts.
        assertEquals(3, Auth.getRowIdToken(context).split("\\.").length);
        // The expiry is in seconds since the epoch, hence the division by 1000, and it must lie
        // more than an hour ahead.
        assertTrue(Auth.getTokenExpire(context) > System.currentTimeMillis() / 1000 + 3600);
        // the same login id gives the same user at every sign-in
        String userId = Auth.getUserId(context);
        assertEquals(8, userId.length());
        // a device in Turkish sends the same grant type
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertTrue(publish(context, code(context, "alice")).names.contains("complete"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(userId, Auth.getUserId(context));
    }

    @Test
    public void tokenPublishRefusals() throws Exception {
        Events refused = publish(context, "no-such-code");
        // The last name is checked because a start callback may come first.
        assertEquals("failed", refused.names.get(refused.names.size() - 1));
        assertEquals(HttpError.API_ERROR, refused.error.getErrorCode());
        assertEquals(ErrorMessage.E210017, refused.error.getApiError());
        assertFalse(Auth.isLogin(context));

        // After this call, the next publish ends with ERR_EXCEPTION instead of complete.
        Host.standIn("/tamper-next-id-token");
        Events badSignature = publish(context, code(context, "bob"));
        assertEquals(HttpError.ERR_EXCEPTION, badSignature.error.getErrorCode());
        assertFalse("nothing stored from a token that fails verification", Auth.isLogin(context));

        Events empty = new Events();
        // There is no await here: an empty code gets cancel before tokenPublish returns, with no
        // start callback.
        Auth.tokenPublish(context, empty, "");
        assertEquals(List.of("cancel"), empty.names);
    }

    @Test
    public void tokenRefreshOnlyNearExpiry() throws Exception {
        Events loggedOut = new Events();
        // This is checked at once without await, so this cancel is also delivered synchronously.
        Auth.tokenRefresh(context, loggedOut);
        assertEquals("nothing to refresh before a login", List.of("cancel"), loggedOut.names);

        publish(context, code(context, "carol"));
        String firstToken = Auth.getAccessToken(context);

        Events notDue = new Events();
        Auth.tokenRefresh(context, notDue);
        // A fresh token, more than an hour from expiry, is not refreshed and keeps its value.
        assertEquals(List.of("cancel"), notDue.names);
        assertEquals(firstToken, Auth.getAccessToken(context));

        TokenPreference preference = new TokenPreference(context);
        preference.load();
        // Moving the expiry to 600 seconds ahead makes the refresh go ahead. The refresh window
        // therefore reaches further than ten minutes before expiry.
        preference.tokenExpire = (int) (System.currentTimeMillis() / 1000 + 600);
        preference.save();
        Events due = new Events();
        Auth.tokenRefresh(context, due);
        Host.await(due::ended);
        // A refresh reports only complete, with no start callback.
        assertEquals(List.of("complete"), due.names);
        assertNotEquals(firstToken, Auth.getAccessToken(context));
        assertTrue(Auth.getTokenExpire(context) > System.currentTimeMillis() / 1000 + 3600);
        JSONArray tokenRequests = Host.requests("/connect/token");
        int last = tokenRequests.length() - 1;
        // The last two token requests show a refresh as a refresh_token grant followed by an
        // exchange_token grant.
        assertEquals("refresh_token", grantOf(tokenRequests.getJSONObject(last - 1)));
        assertEquals("exchange_token", grantOf(tokenRequests.getJSONObject(last)));
    }

    /**
     * Each recorded request stores its body as a JSON string, which is parsed again to read
     * grant_type.
     */
    private static String grantOf(JSONObject request) throws Exception {
        return new JSONObject(request.getString("body")).getString("grant_type");
    }

    @Test
    public void sessionPublishFeedsCookieAndHeader() throws Exception {
        publish(context, code(context, "dave"));
        Events events = new Events();
        Auth.sessionPublish(context, events);
        Host.await(events::ended);
        assertEquals(List.of("startSession", "session"), events.names);
        // The unique id from the session reply must match the web view header, and its secureId
        // must appear in the secid cookie.
        String uniqueId = events.session.body.uniqueId;
        assertTrue(uniqueId.startsWith("uq"));

        Map<String, String> header = Auth.getWebViewHeader(context);
        assertEquals(uniqueId, header.get(Define.HEADER_UNIQUE_ID));
        String cookies = CookieManager.getInstance().getCookie(Define.COOKIE_URL_COM);
        assertTrue(cookies, cookies.contains("secid=" + events.session.body.secureId));
        // The secid cookie is set for both cookie URLs.
        assertTrue(CookieManager.getInstance().getCookie(Define.COOKIE_URL_JP).contains("secid="));
    }

    @Test
    public void sessionPublishWithExpiredAccessToken() throws Exception {
        publish(context, code(context, "erin"));
        // Expires the current access token on the host side so the session request is refused.
        Host.standIn("/expire-token?access_token=" + Auth.getAccessToken(context));
        Events events = new Events();
        Auth.sessionPublish(context, events);
        Host.await(events::ended);
        // Index 1 follows startSession; the refusal arrives as failedSession with E210013.
        assertEquals("failedSession", events.names.get(1));
        assertEquals(ErrorMessage.E210013, events.error.getApiError());
    }

    @Test
    public void logoutClearsTokensAndSessionCookies() throws Exception {
        // Exporting the token log while logged out must not throw.
        Auth.exportTokenLog(context);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(Define.COOKIE_URL_JP, "theme=dark");
        Auth.logout(context);
        // Logout with no login still leaves an unrelated cookie in place.
        assertEquals("an only ordinary cookie stays", "theme=dark", CookieManager.getInstance().getCookie(Define.COOKIE_DOMAIN_JP));

        publish(context, code(context, "frank"));
        Events session = new Events();
        Auth.sessionPublish(context, session);
        Host.await(session::ended);
        // Exported again once tokens and a session exist.
        Auth.exportTokenLog(context);

        Auth.logout(context);
        assertFalse(Auth.isLogin(context));
        // Cleared string values read back as empty strings, while the expiry reads back as null.
        assertEquals("", Auth.getAccessToken(context));
        assertEquals("", Auth.getRowIdToken(context));
        assertNull(Auth.getTokenExpire(context));
        String cookies = CookieManager.getInstance().getCookie(Define.COOKIE_URL_COM);
        assertTrue(cookies == null || !cookies.contains("secid="));
    }

    @Test
    public void loginUrlsCodesSnsAndUserAgent() {
        // The boolean flag selects between the two portal hosts, and both URLs carry the client
        // id.
        assertEquals("https://www.portal-com.example/my/-/authorize/?response_type=code&client_id=sampleclient",
                Urls.getDefaultLoginUrl(context, true));
        assertEquals("https://www.portal-jp.example/my/-/register/?client_id=sampleclient",
                Urls.getDefaultRegisterUrl(context, false));
        assertEquals("c1", Urls.getAuthCode(context, "samplegamestore://auth?code=c1"));
        // A code already handled returns empty on the second call, and the handled code is kept in
        // shared preferences.
        assertEquals("the same code is handled once", "", Urls.getAuthCode(context, "samplegamestore://auth?code=c1"));
        assertEquals("c1", new AuthCodeUtils(context).getFromSharedPreference());

        AuthWebView webView = new AuthWebView(context, null);
        // The web view's user agent starts with the app package and its version.
        assertTrue(webView.getSettings().getUserAgentString().startsWith("jp.co.galratix.fanzagames.monmusutdx 1.1.97 (ANDROID; "));
        webView.loadLogin(false);
        assertEquals(AuthWebView.ViewType.LOGIN, webView.getViewType());
        assertFalse(webView.isGeneral());
        ShadowWebView shadow = shadowOf(webView);
        // loadLogin(false) loads the same URL as getDefaultLoginUrl(false), with the extra header
        // attached.
        assertEquals(Urls.getDefaultLoginUrl(context, false), shadow.getLastLoadedUrl());
        assertEquals(Define.EXT_HEADER_VALUE, shadow.getLastAdditionalHttpHeaders().get(Define.EXT_HEADER_KEY));
        webView.loadRegister(true);
        assertEquals(AuthWebView.ViewType.REGISTER, webView.getViewType());

        Uri back = Uri.parse("samplegamestore://authsdk-continue?path=" + Uri.encode("https://www.portal-jp.example/my/-/x"));
        // Without the continue tag the web view is treated as lost; after setTag it resumes and
        // loads the path.
        assertEquals(SNSUtils.ERROR_LOST_WEB_VIEW, SNSUtils.continueSNSLogin(webView, back));
        webView.setTag(Define.TAG_WEB_VIEW_CONTINUE);
        assertEquals(SNSUtils.ERROR_CONTINUE_LOGIN, SNSUtils.continueSNSLogin(webView, back));
        assertEquals("https://www.portal-jp.example/my/-/x", shadow.getLastLoadedUrl());
        // A path whose URL puts user info before the @ sign is rejected, and so is any deep link
        // other than authsdk-continue.
        assertEquals(SNSUtils.ERROR_INVALID_PARAMETER, SNSUtils.continueSNSLogin(webView,
                Uri.parse("samplegamestore://authsdk-continue?path=" + Uri.encode("https://evil.example@www.portal-jp.example/"))));
        assertEquals(SNSUtils.ERROR_OTHERS, SNSUtils.continueSNSLogin(webView, Uri.parse("samplegamestore://other")));
        assertNotNull(NetworkUtils.overrideUserAgent(webView, context));
    }

    @Test
    public void offlineGivesNetworkError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device count as offline, so even a made-up code fails
        // with the network error code.
        shadowOf(cm).setActiveNetworkInfo(null);
        Events events = publish(context, "any-code");
        assertEquals(HttpError.NETWORK_ERROR_CODE, events.error.getErrorCode());
    }

    /** Records the thread each HttpClient callback runs on. */
    static class ThreadCallback extends HttpCallback {
        /**
         * Written on the callback thread and read after Host.await sees the thread set.
         */
        Thread thread;
        HttpResponse response;
        Throwable error;

        @Override public void onStart() { }
        @Override public void onResponse(HttpResponse r) { response = r; thread = Thread.currentThread(); }
        @Override public void onError(Throwable e) { error = e; thread = Thread.currentThread(); }
        @Override public void onCancel() { }
    }

    @Test
    public void httpClientCallbackThreads() {
        String page = Urls.getDefaultLoginUrl(context, true);
        ThreadCallback onMain = new ThreadCallback();
        new HttpClient(context).connect(new HttpRequestBuilder().get().url(page).build(), onMain);
        Host.await(() -> onMain.thread != null);
        // By default the callback runs on the main looper's thread and carries the login page.
        assertEquals(Looper.getMainLooper().getThread(), onMain.thread);
        assertEquals(200, onMain.response.getResponseCode());
        assertTrue(new String(onMain.response.getBody()).contains("login_id"));

        ThreadCallback offMain = new ThreadCallback();
        new HttpClient(context).mainThread(false).connect(new HttpRequestBuilder().get().url(page).build(), offMain);
        Host.await(() -> offMain.thread != null);
        // mainThread(false) delivers the callback off the main thread.
        assertNotEquals(Looper.getMainLooper().getThread(), offMain.thread);

        ThreadCallback noServer = new ThreadCallback();
        new HttpClient(context).sync(true).connect(new HttpRequestBuilder().get().url("https://unreachable.example/").build(), noServer);
        // sync(true) delivers the callback on the calling thread, and the cause of an unreachable
        // host's error maps to the network error code.
        assertEquals(Thread.currentThread(), noServer.thread);
        assertEquals(HttpError.NETWORK_ERROR_CODE, new HttpError(noServer.error.getCause()).getErrorCode());
    }
}
