/*
 * Opens DmmWebViewActivity with different PAGE numbers. It checks the URL, title, header and login
 * cookies each page loads, and how submitting, closing, going back, load errors and timeouts
 * finish the page and what task events it reports. Before each test, the ids from a portal login
 * go into the SDK settings and the endpoints are initialized, so the pages' cookies carry that
 * user. Events are kept as TaskEvent objects so their parameters can be inspected, and seen()
 * flattens them to "classType:eventType" strings. fakeRequest and fakeError are shared with
 * LaunchTest, and PlainScreen checks DmmBaseActivity with a layout that has no title bar.
 */
package com.galratix.asdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.TaskEvent;
import com.galratix.asdk.api.TaskEventListener;
import com.galratix.asdk.core.DmmSdkCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    private final List<TaskEvent> events = new ArrayList<>();
    private final TaskEventListener recorder = events::add;

    @Before
    public void loggedIn() throws Exception {
        String[] ids = Host.portalLogin(context, "web-pages");
        DmmSdkCore.getSettings().setUniqueId(ids[0]);
        DmmSdkCore.getSettings().setSecureId(ids[1]);
        DmmSdkCore.initializeEndpoints();
        DmmSdk.registerTaskEventListener(recorder);
    }

    @After
    public void stopListening() {
        DmmSdk.unregisterTaskEventListener(recorder);
    }

    private DmmWebViewActivity open(int page, String url) {
        Intent intent = new Intent(context, DmmWebViewActivity.class).putExtra("PAGE", page);
        // The URL extra is added only when given; without it the page picks its address from the
        // PAGE number, and page 4 loads the settings endpoint.
        if (url != null) {
            intent.putExtra("URL", url);
        }
        return screens.launch(intent);
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.web_view);
    }

    private List<String> seen() {
        List<String> seen = new ArrayList<>();
        for (TaskEvent event : events) {
            seen.add(event.getClassType() + ":" + event.getEventType());
        }
        return seen;
    }

    @Test
    public void pageOpensWithItsUrlTitleAndLoginCookies() throws Exception {
        DmmWebViewActivity page = open(4, null);
        String url = shadowOf(web(page)).getLastLoadedUrl();
        assertEquals(DmmSdkCore.getWebViewEndpoints().getSetting(), url);
        assertEquals("設定", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        // Every load carries the SMARTPHONE_APP header.
        assertEquals("SAMPLE-APP", shadowOf(web(page)).getLastAdditionalHttpHeaders().get("SMARTPHONE_APP"));
        String cookies = CookieManager.getInstance().getCookie(url);
        // The login ids reach the page as the dmm_app_uid and secid cookies on its URL.
        assertTrue(cookies, cookies.contains("dmm_app_uid=" + DmmSdkCore.getSettings().getUniqueId()));
        assertTrue(cookies.contains("secid=" + DmmSdkCore.getSettings().getSecureId()));

        String next = Host.submitPage(url, cookies, "result=a&result=b");
        // Submitting with two results sends the next address through the page's client, which
        // handles it (returns true) and finishes the page with RESULT_OK.
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), next));
        screens.runUntil(() -> screens.top() == null);
        assertEquals(List.of("DmmWebViewActivity=" + Activity.RESULT_OK), screens.results);
        assertEquals(List.of("260:257", "260:258", "260:261"), seen());
        // The second event carries both values under KEY_RESULT as a list, while a single value
        // arrives as a plain string (compare "nick" below).
        assertEquals(List.of("a", "b"), events.get(1).getParameters().get(TaskEvent.KEY_RESULT));
    }

    @Test
    public void profilePagesAlsoReportTheRegistration() throws Exception {
        // Page 9 loads the register_profile address. Its three events put the result on the third
        // one rather than the second.
        DmmWebViewActivity page = open(9, null);
        String url = shadowOf(web(page)).getLastLoadedUrl();
        assertTrue(url, url.contains("/app/register_profile/"));
        String next = Host.submitPage(url, CookieManager.getInstance().getCookie(url), "result=nick");
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), next);
        assertEquals(List.of("274:257", "274:262", "274:258"), seen());
        assertEquals("nick", events.get(2).getParameters().get(TaskEvent.KEY_RESULT));
    }

    @Test
    public void closeAndBackCancel() {
        // An explicit URL is loaded exactly as given. The close button on page 7 and back on page
        // 3 both finish with RESULT_CANCELED, reporting under different class types.
        DmmWebViewActivity page = open(7, "https://sample.example/app/payment/?transaction=1");
        assertEquals("https://sample.example/app/payment/?transaction=1", shadowOf(web(page)).getLastLoadedUrl());
        page.findViewById(R.id.btn_close).performClick();
        screens.runUntil(() -> screens.top() == null);

        open(3, null).onBackPressed();
        screens.runUntil(() -> screens.top() == null);
        assertEquals(List.of("DmmWebViewActivity=" + Activity.RESULT_CANCELED, "DmmWebViewActivity=" + Activity.RESULT_CANCELED),
                screens.results);
        assertEquals(List.of("263:257", "263:259", "263:261", "262:257", "262:259", "262:261"), seen());
    }

    /** What the web view reports when the page (or a part of it) cannot be had. */
    public static WebResourceRequest fakeRequest(boolean mainFrame) {
        // A request for the support page, with the caller choosing whether it is for the main
        // frame. Only main-frame errors are expected to fail a page.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://sample.example/app/support/"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    public static WebResourceError fakeError() {
        return new WebResourceError() {
            // The activity reports this as an exception whose message is "description (code)", as
            // loadErrorAndTimeoutFail checks.
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void loadErrorAndTimeoutFail() {
        DmmWebViewActivity page = open(2, null);
        // A main-frame load error finishes the page, and the exception comes with the second
        // event.
        shadowOf(web(page)).getWebViewClient().onReceivedError(web(page), fakeRequest(true), fakeError());
        screens.runUntil(() -> screens.top() == null);
        assertEquals(260, events.get(1).getEventType());
        assertEquals("net::ERR_NAME_NOT_RESOLVED (-2)", ((Exception) events.get(1).getParameters().get(TaskEvent.KEY_EXCEPTION)).getMessage());

        events.clear();
        open(5, null);
        // Advances the main looper by exactly the SDK's web view timeout without loading anything.
        // That finishes page 5 cancelled, with a failure event followed by the closing one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DmmSdk.getSettings().getWebViewTimeoutValue()));
        screens.runUntil(() -> screens.top() == null);
        assertEquals(List.of("258:257", "258:260", "258:261"), seen());
        assertEquals(List.of("DmmWebViewActivity=" + Activity.RESULT_CANCELED, "DmmWebViewActivity=" + Activity.RESULT_CANCELED),
                screens.results);
    }

    /** A screen of the game's own on the SDK's base activity, whose layout has no title holder. */
    public static class PlainScreen extends DmmBaseActivity {
        /**
         * Reports under CLASS_SETTING_DIALOG and sets a bare FrameLayout, so the base activity
         * finds no title holder or progress bar.
         */
        @Override
        protected int getClassType() {
            return TaskEvent.CLASS_SETTING_DIALOG;
        }

        @Override
        protected void onCreateInternal(Bundle savedInstanceState) {
            setContentView(new FrameLayout(this));
        }
    }

    @Test
    public void aScreenWithoutTitleBarOpens() {
        PlainScreen screen = Robolectric.buildActivity(PlainScreen.class).setup().get();
        // With no progress bar in the layout, getProgressBar returns null; the screen still opens
        // and reports one event.
        assertNull(screen.getProgressBar());
        assertEquals(List.of(TaskEvent.CLASS_SETTING_DIALOG + ":257"), seen());
    }
}
