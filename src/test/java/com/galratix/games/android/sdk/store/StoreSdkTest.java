/*
 * Robolectric tests of the DmmGamesStoreSdk singleton. They cover creating it from the settings
 * resource or from an engine's settings object, refusing a resource without the settings keys,
 * mobile API answers, the payment web page, the web view's timeout, and the events sent to the ad
 * SDK. The singleton is static state shared by all tests. noSdk clears it by reflection, and the
 * @After method recreates it from the resource, so tests that only call getInstance see the
 * sandbox settings. Host talks to the HTTP routes and portal, and Screens moves activities, their
 * results and the main looper along.
 */
package com.galratix.games.android.sdk.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.a_i_ad.AIADSDK;
import com.galratix.games.android.marketing.impl.AiADSdkForProductionRelease;
import com.galratix.games.android.marketing.impl.EmptyAiADSdk;
import com.galratix.games.android.menu.store.optional.R;
import com.galratix.games.android.sdk.store.error.DmmGamesStoreSdkInitializeException;
import com.galratix.games.android.webview.DmmGamesWebViewActivity;
import com.galratix.games.api.mobile.ConfigGetApi;
import com.galratix.games.api.mobile.UserCheckApi;
import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.api.mobile.model.MobileApiModel;
import com.galratix.games.api.mobile.model.UserCheck;
import com.galratix.games.api.opensocial.DmmGamesOpenSocialApi;
import com.galratix.games.api.opensocial.DmmGamesPaymentApi;
import com.galratix.games.api.opensocial.oauth.DmmOpenSocialApiOAuthConsumer;
import com.galratix.games.sdk.setting.DevelopmentMode;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;
import com.galratix.games.sdk.setting.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class StoreSdkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Screens starts the activities the SDK asks for and records their results. JUnit makes a new
     * test instance per method, so its lists start empty in every test.
     */
    private final Screens screens = new Screens();

    /** An engine's settings object (release mode, the settings resource's consumer). */
    static class EngineSettings implements DmmGamesSdkSetting {
        /**
         * Mutable so a test can empty it. With no spend IDs, release production settings still
         * give EmptyAiADSdk.
         */
        List<Long> spendIds = List.of(14L);

        @Override public String getSdkVersion() { return "1.2.0"; }
        @Override public String getAppId() { return "800001"; }
        @Override public String getConsumerKey() { return "release-consumer-key"; }
        @Override public String getConsumerSecret() { return "release-consumer-secret"; }
        @Override public DevelopmentMode getDevelopmentMode() { return DevelopmentMode.RELEASE; }
        @Override public Environment getEnvironment() { return Environment.PRODUCTION; }
        @Override public String getGameName() { return "g"; }
        @Override public String getMainActivityName() { return "com.unity3d.player.UnityPlayerActivity"; }
        @Override public String getOauthSignaturePublicKey() { return null; }
        @Override public long getWebViewTimeoutMillis() { return 20000; }
        @Override public List<Long> getFirstBootEventIds() { return List.of(11L); }
        @Override public List<Long> getBootEventIds() { return List.of(12L); }
        /**
         * Signup 13 and spend 14 are the IDs that appear in AIADSDK's recorded calls in
         * spendAndSignupGoToTheAdSdk.
         */
        @Override public List<Long> getSignupEventIds() { return List.of(13L); }
        @Override public List<Long> getSpendEventIds() { return spendIds; }
        @Override public boolean isSkipMaintenanceApi() { return false; }
    }

    /** The SDK as a new process has it before the app creates it. */
    static void noSdk() throws Exception {
        // Clears the private static field. createInstance ignores calls while it is set, so it
        // must be cleared before creating the SDK with other settings.
        java.lang.reflect.Field instance = DmmGamesStoreSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    @After
    public void theAppsSdk() throws Exception {
        noSdk();
        // Restores the resource-created SDK for the tests that follow.
        DmmGamesStoreSdk.createInstance(context, com.galratix.asdk.R.xml.dmm_asdk_configuration);
        // Resets the server's app state even when a test failed before undoing a change such as
        // platform=down.
        Host.standIn("/app-state");
    }

    @Test
    public void createdFromTheSettingsResource() throws Exception {
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        assertTrue(sdk.isSandbox());
        assertEquals("900001", sdk.getSettings().getAppId());
        assertEquals("sandbox-consumer-key", sdk.getConsumer().getConsumerKey());
        assertEquals(30000, sdk.getSettings().getWebViewTimeoutMillis());
        assertEquals(Environment.PRODUCTION, sdk.getSettings().getEnvironment());
        // Creation from the resource reports the engine as NATIVE, so the version reads NATIVE
        // plus the SDK version.
        assertEquals("NATIVE 1.2.0", DmmGamesStoreSdk.getSdkVersion());
        assertTrue("sandbox: no ad SDK", sdk.getAiADSdk() instanceof EmptyAiADSdk);
        assertTrue(!sdk.isInitialized() && !sdk.isAdult());
        // Each ID is written followed by ", " between "[ " and "]". The resource's single spend ID
        // 104 gives "[ 104, ]", and in the next line the null in [1, null, 2] is skipped.
        assertEquals("[ 104, ]", DmmGamesStoreSdk.getEventIdsString(sdk.getSettings().getSpendEventIds()));
        assertEquals("[ 1, 2, ]", DmmGamesStoreSdk.getEventIdsString(Arrays.asList(1L, null, 2L)));

        DmmGamesStoreSdk.createInstance(context, new EngineSettings(), "UNITY");
        assertSame("a second call is ignored", sdk, DmmGamesStoreSdk.getInstance());
        // Polls the main looper until an init usage report reaches /sdk/usage. The body is
        // recorded as a JSON string, so its quotes are escaped in toString. BooleanSupplier cannot
        // throw checked exceptions, so they are rethrown as AssertionError.
        Host.await(() -> {
            try {
                return Host.requests("/sdk/usage").toString().contains("\\\"type\\\":\\\"init\\\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void createdFromAnEngineSettingsObject() throws Exception {
        noSdk();
        // With no instance the version has no engine prefix. After creating with "UNITY" it
        // becomes "UNITY 1.2.0".
        assertEquals("1.2.0", DmmGamesStoreSdk.getSdkVersion());
        DmmGamesStoreSdk.createInstance(context, new EngineSettings(), "UNITY");
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        assertEquals("UNITY 1.2.0", DmmGamesStoreSdk.getSdkVersion());
        assertTrue(sdk.getAiADSdk() instanceof AiADSdkForProductionRelease);
        assertEquals(DevelopmentMode.RELEASE, sdk.getDevelopmentMode());

        noSdk();
        EngineSettings noSpendIds = new EngineSettings();
        noSpendIds.spendIds = List.of();
        DmmGamesStoreSdk.createInstance(context, noSpendIds, "UNITY");
        assertTrue(DmmGamesStoreSdk.getInstance().getAiADSdk() instanceof EmptyAiADSdk);
    }

    @Test
    public void aResourceWithoutTheSettingsKeysIsRefused() throws Exception {
        noSdk();
        try {
            // file_paths has none of the settings keys. The exception's cause names the missing
            // developmentMode key, and getInstance stays null afterwards.
            DmmGamesStoreSdk.createInstance(context, com.galratix.asdk.R.xml.file_paths);
            fail();
        } catch (DmmGamesStoreSdkInitializeException expected) {
            assertTrue(expected.getCause().getMessage().contains("developmentMode"));
        }
        assertNull(DmmGamesStoreSdk.getInstance());
    }

    @Test
    public void mobileApiAnswersAndFailures() throws Exception {
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        // Unauthenticated config call run on the SDK's executor. The trailing get blocks until the
        // response arrives.
        ConfigGetApi.Response config = new ConfigGetApi.Request(sdk.getConsumerWithoutOAuthToken())
                .execute(sdk.getExecutor()).get();
        assertEquals(200, config.getHttpStatus());
        assertEquals(MobileApiModel.Code.OK, config.get().getCode());
        assertEquals(ConfigGet.Site.GENERAL, config.get().getResult().getSite());
        assertEquals("プロフィール", config.get().getResult().getTitles().getProfile());

        // The right key with a wrong secret is answered 401 with code NG.
        ConfigGetApi.Response refused = new ConfigGetApi.Request(new DmmOpenSocialApiOAuthConsumer("sandbox-consumer-key", "x"))
                .execute(sdk.getExecutor()).get();
        assertEquals(401, refused.getHttpStatus());
        assertEquals(MobileApiModel.Code.NG, refused.get().getCode());

        // While the platform is down the call gets 503 and no parsed body, so get() is null.
        Host.standIn("/app-state?platform=down");
        ConfigGetApi.Response down = new ConfigGetApi.Request(sdk.getConsumerWithoutOAuthToken()).execute(sdk.getExecutor()).get();
        assertEquals(503, down.getHttpStatus());
        assertNull(down.get());
        Host.standIn("/app-state");

        // An unknown unique ID gives error 300. A portal user who has not registered a profile
        // gives 2000.
        UserCheck unknown = new UserCheckApi.Request(sdk.getConsumerWithoutOAuthToken(), "nobody").execute(sdk.getExecutor()).get().get();
        assertEquals(300, unknown.getErrorNumber());
        String[] ids = Host.portalLogin(context, "store-checker");
        UserCheck noProfile = new UserCheckApi.Request(sdk.getConsumerWithoutOAuthToken(), ids[0]).execute(sdk.getExecutor()).get().get();
        assertEquals(2000, noProfile.getErrorNumber());

        // Builds the OpenSocial endpoints from the config's social API entry. makeRequest is one
        // of them.
        sdk.getEndpoint().createSocialApiEndpoint(config.get().getResult().getSocialApi());
        assertEquals("http://osapi.portal-one.example/gadgets/makeRequest", sdk.getEndpoint().getMakeRequestApiEndpoint());
    }

    /** Logs in (portal), registers the profile on the config's page and logs the SDK's user in. */
    static UserCheck.Entry loggedIn(Context context, String loginId) throws Exception {
        // Order matters: the config entry is set first, and the portal login supplies the cookies
        // the profile page needs. Only after the profile exists does the user check return an
        // OAuth token and secret. The static OpenSocial consumer and endpoint set at the end are
        // what argument-free DmmGamesPaymentApi requests use.
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        ConfigGet.Entry config = new ConfigGetApi.Request(sdk.getConsumerWithoutOAuthToken()).execute(sdk.getExecutor()).get().get().getResult();
        sdk.setConfigEntry(config);
        String[] ids = Host.portalLogin(context, loginId);
        Host.submitPage(config.getWebView().getProfile(), "dmm_app_uid=" + ids[0] + "; secid=" + ids[1], "");
        UserCheck.Entry user = new UserCheckApi.Request(sdk.getConsumerWithoutOAuthToken(), ids[0]).execute(sdk.getExecutor()).get().get().getResult();
        sdk.setUniqueId(ids[0]);
        sdk.setSecureId(ids[1]);
        sdk.setUserId(user.getUserId());
        sdk.getConsumer().setTokenWithSecret(user.getOAuthToken(), user.getOAuthTokenSecret(), user.getUserId());
        DmmGamesOpenSocialApi.setDefaultConsumer(sdk.getConsumer());
        DmmGamesOpenSocialApi.setEndpoint(sdk.getEndpoint().getSocialApiEndpoint());
        return user;
    }

    @Test
    public void paymentPageConfirmsThePayment() throws Exception {
        loggedIn(context, "payer");
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        assertTrue(sdk.isInitialized());
        // Item ID, name, unit price 300 and count 1. It is sent with the static consumer set by
        // loggedIn.
        DmmGamesPaymentApi.Response payment = new DmmGamesPaymentApi.Request("sword", "剣", 300, 1).execute();
        assertEquals(200, payment.getHttpStatus());

        Activity game = screens.launch(Activity.class);
        // Starts the payment web page for result with request code 7. runUntil processes the start
        // Screens finds on the game activity.
        sdk.openPaymentView(game, 7, payment.get());
        screens.runUntil(() -> screens.top() instanceof DmmGamesWebViewActivity);
        Activity page = screens.top();
        assertEquals("決済", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(payment.get().getTransactionUrl(), url);
        // Submits the transaction page with the cookies the web view holds, as a user would. The
        // redirect is the completion URL carrying the payment ID.
        String next = Host.submitPage(url, CookieManager.getInstance().getCookie(url), "");
        assertEquals("dmmsdk://complete?page=payment&result=" + payment.get().getPaymentId(), next);
        // Passing the completion URL to the web view client makes the page finish with RESULT_OK.
        // Screens then ends it and returns to the game.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        screens.runUntil(() -> screens.top() == game);
        assertEquals(List.of("DmmGamesWebViewActivity=" + Activity.RESULT_OK), screens.results);

        sdk.openPaymentView(game, 7, payment.get());
        screens.runUntil(() -> screens.top() instanceof DmmGamesWebViewActivity);
        // Closing the page instead gives RESULT_CANCELED, recorded as the second result.
        screens.top().findViewById(R.id.btn_close).performClick();
        screens.runUntil(() -> screens.top() == game);
        assertEquals("DmmGamesWebViewActivity=" + Activity.RESULT_CANCELED, screens.results.get(1));
    }

    @Test
    public void timeoutShowsTheErrorPageWhichReloads() {
        // The page is opened directly, with its URL and a 5000 ms timeout as extras.
        Intent intent = new Intent(context, DmmGamesWebViewActivity.class)
                .putExtra("bundlePageUrl", "https://sample.example/app/support/")
                .putExtra("bundleTimeoutMillis", 5000L);
        Activity page = screens.launch(intent);
        View error = page.findViewById(R.id.web_view_error_page);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(View.GONE, error.getVisibility());
        // Advancing the main looper by the whole timeout swaps the web view for the error page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // Reload shows the web view again and restarts the wait.
        page.findViewById(R.id.web_view_error_button_reload).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Finishing the load before the next 5 s have passed keeps the error page hidden.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://sample.example/app/support/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("a page that loaded does not time out", View.GONE, error.getVisibility());
    }

    @Test
    public void spendAndSignupGoToTheAdSdk() throws Exception {
        noSdk();
        // Release production settings with spend IDs, so a production ad SDK is used.
        DmmGamesStoreSdk.createInstance(context, new EngineSettings(), "NATIVE");
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        // AIADSDK keeps every call across tests, so only calls after this count are compared.
        int before = AIADSDK.calls().size();
        // Without a user ID the spend event is not sent.
        sdk.sendSpendEvent(500);
        assertEquals("no user yet", before, AIADSDK.calls().size());

        // a new player registers on the profile page, which gives the user id
        ConfigGet.Entry config = new ConfigGetApi.Request(sdk.getConsumerWithoutOAuthToken()).execute(sdk.getExecutor()).get().get().getResult();
        // A fresh login ID each run, so the register page meets a player with no profile.
        String[] ids = Host.portalLogin(context, "new-player-" + System.nanoTime());
        Intent intent = new Intent(context, DmmGamesWebViewActivity.class)
                .putExtra("bundlePageUrl", config.getWebView().getRegisterProfile())
                .putExtra("bundleUniqueId", ids[0]).putExtra("bundleSecureId", ids[1]);
        Activity page = screens.launch(intent);
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        String next = Host.submitPage(url, CookieManager.getInstance().getCookie(url), "");
        // The register page's completion URL carries the new user's ID.
        String userId = android.net.Uri.parse(next).getQueryParameter("user_id");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        // Handling the completion URL sends exactly one signUp, with signup event 13 and that ID.
        assertEquals(List.of("signUp(13, " + userId + ")"), AIADSDK.calls().subList(before, AIADSDK.calls().size()));

        sdk.setUserId(userId);
        // With a user ID the spend is sent with spend event 14 and the amount as a double, 500.0.
        sdk.sendSpendEvent(500);
        assertEquals("spend(14, " + userId + ", 500.0)", AIADSDK.calls().get(AIADSDK.calls().size() - 1));
    }
}
