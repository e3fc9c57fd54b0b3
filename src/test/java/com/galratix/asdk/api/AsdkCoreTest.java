/*
 * Robolectric tests for DmmSdk and DmmSdkCore. They cover settings parsed from XML, the Config.Get
 * call that fills the endpoints, User.Check, makeRequest through the gadget proxy, the page-view
 * ping, task event listeners, and ad events forwarded to AIADSDK. Host records every request, and
 * the tests inspect them with requests(path) plus the last and count helpers. SDK state is static
 * and outlives a test, so sandboxAgain rebuilds it after each one. userWithProfile needs its steps
 * in order: portal login, then endpoints, then the profile page, then the stored unique id.
 */
package com.galratix.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Xml;

import com.a_i_ad.AIADSDK;
import com.galratix.asdk.api.dmp.AiadSdkWrapper;
import com.galratix.asdk.api.request.DmmMakeRequest;
import com.galratix.asdk.api.response.DmmMakeResponse;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.api.response.DmmApiUserCheckResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AsdkCoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so that settings, tokens and ad-wrapper state from one test don't leak
     * into the next. The SDK is initialized again from the sandbox settings resource, and
     * Host.standIn is given "/app-state" with no flags.
     */
    @After
    public void sandboxAgain() throws Exception {
        AiadSdkWrapper.clearInstance();
        DmmSdk.initialize(context);
        Host.standIn("/app-state");
    }

    /** Settings from XML text (no white space between tags, as aapt compiles the resource). */
    static DmmSdkSetting settings(String children) throws Exception {
        // The root tag is added here, so callers pass only the child elements. DmmSdkSetting
        // throws DmmSdkInitializationException when a rule is broken.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<dmm_asdk_configuration>" + children + "</dmm_asdk_configuration>"));
        return new DmmSdkSetting(parser);
    }

    /**
     * The smallest release configuration that is accepted; settingsRules removes or changes one
     * piece at a time to show each is checked.
     */
    static final String RELEASE = "<developmentMode>RELEASE</developmentMode><appId>800001</appId>"
            + "<consumerKey>release-consumer-key</consumerKey><consumerSecret>release-consumer-secret</consumerSecret>"
            + "<mainActivity>com.unity3d.player.UnityPlayerActivity</mainActivity><gameName>g</gameName>";
    /**
     * signUpEventId appears twice to show that repeated tags are collected in order, as 3 then 33.
     */
    static final String EVENTS = "<firstBootEventId>1</firstBootEventId><bootEventId>2</bootEventId>"
            + "<signUpEventId>3</signUpEventId><signUpEventId>33</signUpEventId><spendEventId>4</spendEventId>"
            + "<loginEventId>5</loginEventId><upgradeEventId>6</upgradeEventId>";

    /** Logs in through the portal and registers the game profile; returns the unique id. */
    public static String userWithProfile(Context context, String loginId) throws Exception {
        // ids[0] is the unique id and ids[1] the secid; both are sent as cookies with the profile
        // form.
        String[] ids = Host.portalLogin(context, loginId);
        // The endpoints must be loaded first, or the profile URL isn't known.
        DmmSdkCore.initializeEndpoints();
        Host.submitPage(DmmSdkCore.getWebViewEndpoints().getProfile(),
                "dmm_app_uid=" + ids[0] + "; secid=" + ids[1], "result=" + loginId);
        // Later calls such as initializeUser rely on the unique id stored here.
        DmmSdkCore.getSettings().setUniqueId(ids[0]);
        return ids[0];
    }

    @Test
    public void initializedFromTheSettingsResource() {
        // These values come from the sandbox settings resource loaded by DmmSdk.initialize.
        DmmSdkSetting settings = DmmSdk.getSettings();
        assertEquals("sandbox", settings.getDevelopmentMode());
        assertEquals("900001", settings.getAppId());
        assertEquals("sandbox-consumer-key", settings.getConsumerKey());
        assertEquals("com.unity3d.player.UnityPlayerActivity", settings.getMainClassName());
        assertEquals(List.of(103L), settings.getSignUpEventIds());
        assertTrue(settings.isSetAiadEventId());
        // With no webViewTimeoutValue in the resource, the value is 30000.
        assertEquals(Long.valueOf(30000), settings.getWebViewTimeoutValue());
        assertEquals("sandbox-consumer-key", DmmSdkCore.newDefaultConsumer().getConsumerKey());

        // hasStore looks up the installed package, so installing it through the shadow
        // PackageManager flips the result.
        assertFalse(DmmSdk.hasStore());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.galratix.app.store";
        shadowOf(context.getPackageManager()).installPackage(store);
        assertTrue(DmmSdk.hasStore());
    }

    @Test
    public void settingsRules() throws Exception {
        // The refused cases are: release without gameName, an unknown mode "staging", release
        // without consumerSecret, and sandbox mode combined with the release values.
        String[] refused = {
                RELEASE.replace("<gameName>g</gameName>", ""),
                RELEASE.replace("RELEASE", "staging"),
                RELEASE.replace("<consumerSecret>release-consumer-secret</consumerSecret>", ""),
                "<developmentMode>sandbox</developmentMode>" + RELEASE.substring(RELEASE.indexOf("<appId>")),
        };
        for (String xml : refused) {
            try {
                settings(xml);
                fail(xml);
            } catch (DmmSdkInitializationException expected) {
                // refused
            }
        }
        // "RELEASE" is read as "release", a non-numeric timeout "x" becomes 0, and upper-case
        // "TRUE" for isLoginPlayOnly reads as false.
        DmmSdkSetting release = settings(RELEASE + EVENTS + "<webViewTimeoutValue>x</webViewTimeoutValue><isLoginPlayOnly>TRUE</isLoginPlayOnly>");
        assertEquals("release", release.getDevelopmentMode());
        assertEquals(List.of(3L, 33L), release.getSignUpEventIds());
        assertEquals(Long.valueOf(0), release.getWebViewTimeoutValue());
        assertFalse(release.isLoginPlayOnly());
    }

    @Test
    public void configGetFillsTheEndpoints() throws Exception {
        // One Config.Get call fills every endpoint group. The body has empty params, and the OAuth
        // header carries the sandbox consumer key.
        DmmSdkCore.initializeEndpoints();
        assertEquals("設定", DmmSdkCore.getWebViewTitleConfig().getSetting());
        assertEquals("osapi.portal-one.example", DmmSdkCore.getSocialApiEndpoints().getHost());
        assertEquals("http", DmmSdkCore.getSocialApiEndpoints().getScheme());
        assertTrue(DmmSdkCore.getWebViewEndpoints().getProfile().startsWith("https://sample.example/app/profile/"));
        assertEquals("https://community.sample.example/900001/", DmmSdkCore.getPortalAppEndpoints().getCommunity());
        assertFalse(DmmSdkCore.getSettings().isMente());
        JSONObject request = last(Host.requests("/sp/api/android/"));
        assertEquals("{\"command\":\"Config.Get\",\"params\":{}}", request.getString("body"));
        assertTrue(request.getJSONObject("headers").getString("Authorization")
                .contains("oauth_consumer_key=\"sandbox-consumer-key\""));

        // The query flags switch on maintenance and adult and set the message, while community=0
        // leaves the community URL null.
        Host.standIn("/app-state?adult=1&maintenance=1&message=m&community=0");
        DmmSdkCore.initializeEndpoints();
        assertTrue(DmmSdkCore.getSettings().isMente());
        assertTrue(DmmSdkCore.getSettings().isAdult());
        assertEquals("m", DmmSdkCore.getMaintenanceConfig().getMessage());
        assertEquals(null, DmmSdkCore.getPortalAppEndpoints().getCommunity());
    }

    @Test
    public void configGetFailureStoresNothing() throws Exception {
        // A first good load sets isMente to false. Then maintenance is turned on, but the wrong
        // secret makes the signed call fail with the server's message. isMente still reads false
        // afterwards, so a failed response stores nothing.
        DmmSdkCore.initializeEndpoints();
        Host.standIn("/app-state?maintenance=1");
        DmmSdkCore.initializeConsumer("sandbox-consumer-key", "wrong-secret");
        try {
            DmmSdkCore.initializeEndpoints();
            fail();
        } catch (DmmSdkInitializationException expected) {
            assertEquals("署名が正しくありません", expected.getMessage());
        }
        assertFalse(DmmSdkCore.getSettings().isMente());
    }

    @Test
    public void userCheckErrorNumbersAndSuccess() throws Exception {
        // An unknown unique id gives error 300. A logged-in user without a game profile gives
        // 2000.
        assertEquals(300, DmmSdkCore.initializeUser("unknown-exploit-id").getErrorNumber());

        String[] ids = Host.portalLogin(context, "core-user");
        DmmApiUserCheckResponse noProfile = DmmSdkCore.initializeUser(ids[0]);
        assertFalse(noProfile.isSuccess());
        assertEquals(2000, noProfile.getErrorNumber());

        String uniqueId = userWithProfile(context, "core-user");
        // On success, the user id, token and st from the response are copied into the settings.
        DmmApiUserCheckResponse checked = DmmSdkCore.initializeUser(uniqueId);
        assertTrue(checked.isSuccess());
        assertEquals(checked.getUserId(), DmmSdk.getSettings().getUserId());
        assertEquals(checked.getToken(), DmmSdkCore.getToken());
        assertEquals(checked.getSt(), DmmSdkCore.getSettings().getSt());
        assertTrue(DmmSdkCore.isInitialized());
    }

    @Test
    public void makeRequestThroughTheGadgetProxy() throws Exception {
        String uniqueId = userWithProfile(context, "maker");
        DmmSdkCore.initializeUser(uniqueId);
        String userId = DmmSdk.getSettings().getUserId();

        // The posted value contains & and =, to check that it reaches the game server intact
        // through the proxy.
        DmmMakeRequest request = new DmmMakeRequest(DmmApi.getRequestApi());
        request.setCallbackUrl("https://game.sample.example/api/items");
        HashMap<String, String> postData = new HashMap<>();
        postData.put("item", "sword&shield=2");
        request.setPostData(postData);
        request.setSt(DmmSdkCore.getSettings().getSt());
        // With a null listener, execute runs on this thread and returns the response.
        DmmMakeResponse response = request.execute(null);

        assertTrue(response.isSuccess());
        assertEquals(200, response.getRc());
        JSONObject game = new JSONObject(response.getBody());
        assertEquals(userId, game.getString("owner"));
        assertEquals("sword&shield=2", game.getJSONObject("received").getString("item"));
        // The proxied call names the user in xoauth_requestor_id and signs with the user's
        // oauth_token.
        JSONObject proxied = last(Host.requests("/gadgets/makeRequest"));
        assertTrue(proxied.getString("query").contains("xoauth_requestor_id=" + userId));
        assertTrue(proxied.getJSONObject("headers").getString("Authorization")
                .contains("oauth_token=\"" + DmmSdkCore.getToken() + "\""));
    }

    @Test
    public void makeRequestRefreshesAnOldSt() throws Exception {
        DmmSdkCore.initializeUser(userWithProfile(context, "st-user"));
        String oldSt = DmmSdkCore.getSettings().getSt();
        // Backdating the st by 31 minutes makes execute issue exactly one User.St call first; the
        // fresh st then appears in the proxy query.
        DmmSdkCore.getSettings().setStUpdateTime(new Date(System.currentTimeMillis() - 31 * 60 * 1000));
        int userSt = count(Host.requests("/sp/api/android/"), "User.St");

        DmmMakeRequest request = new DmmMakeRequest(DmmApi.getRequestApi());
        request.setCallbackUrl("https://game.sample.example/api/");
        request.setPostData(new HashMap<String, String>());
        DmmMakeResponse response = request.execute(null);

        assertEquals(200, response.getRc());
        assertEquals(userSt + 1, count(Host.requests("/sp/api/android/"), "User.St"));
        assertNotEquals(oldSt, DmmSdkCore.getSettings().getSt());
        assertTrue(last(Host.requests("/gadgets/makeRequest")).getString("query")
                .contains("&st=" + DmmSdkCore.getSettings().getSt() + "&"));
    }

    @Test
    public void sendPvAfterLogin() throws Exception {
        DmmSdkCore.initializeUser(userWithProfile(context, "pv-user"));
        // sendPv sends in the background, so the test waits until the recorded count grows past
        // before.
        int before = Host.requests("/freegame_app_access.php").length();
        DmmSdk.sendPv();
        Host.await(() -> {
            try {
                return Host.requests("/freegame_app_access.php").length() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("user_id=" + DmmSdk.getSettings().getUserId() + "&app_id=900001&device=android_app",
                last(Host.requests("/freegame_app_access.php")).getString("query"));
    }

    @Test
    public void taskEventListeners() {
        // The once listener removes itself while the first event is being dispatched. failing
        // throws, yet later listeners still run. always is registered twice but is called only
        // once per event, so the duplicate is ignored. After both unregister calls, the third
        // event adds nothing.
        final List<String> got = new ArrayList<>();
        TaskEventListener once = new TaskEventListener() {
            @Override
            public void onEvent(TaskEvent event) {
                got.add("once:" + event.getEventType());
                DmmSdk.unregisterTaskEventListener(this);
            }
        };
        TaskEventListener failing = event -> {
            throw new IllegalStateException("listener fault");
        };
        TaskEventListener always = event -> got.add("always:" + event.getEventType());
        DmmSdk.registerTaskEventListener(once);
        DmmSdk.registerTaskEventListener(failing);
        DmmSdk.registerTaskEventListener(always);
        DmmSdk.registerTaskEventListener(always);

        DmmSdk.dispatchTaskEvent(new TaskEvent(TaskEvent.CLASS_SPLASH, TaskEvent.EVENT_OPEN));
        DmmSdk.dispatchTaskEvent(new TaskEvent(TaskEvent.CLASS_SPLASH, TaskEvent.EVENT_CLOSE));
        DmmSdk.unregisterTaskEventListener(always);
        DmmSdk.unregisterTaskEventListener(failing);
        DmmSdk.dispatchTaskEvent(new TaskEvent(TaskEvent.CLASS_SPLASH, TaskEvent.EVENT_DESTROY));
        assertEquals(List.of("once:257", "always:257", "always:258"), got);
    }

    @Test
    public void adEventsGoToTheAdSdkInReleaseOnly() throws Exception {
        // In sandbox mode, no wrapper call reaches AIADSDK.
        int before = AIADSDK.calls().size();
        AiadSdkWrapper.firstBoot();
        AiadSdkWrapper.login("m");
        assertEquals("sandbox sends nothing", before, AIADSDK.calls().size());

        AiadSdkWrapper.clearInstance();
        // With release settings and all event ids, the calls map as follows: firstBoot and boot
        // send their ids, signUp sends one call per id, and upgrade is sent as promote. spend is
        // sent three times with the member's user id, once with spendEventId 4 and twice with the
        // fixed ids in the list.
        DmmSdk.initialize(context, settings(RELEASE + EVENTS));
        AiadSdkWrapper.firstBoot();
        AiadSdkWrapper.boot();
        AiadSdkWrapper.signUp("m");
        AiadSdkWrapper.login("m");
        AiadSdkWrapper.upgrade("m");
        AiadSdkWrapper.spend(120.0);
        List<String> calls = AIADSDK.calls().subList(before, AIADSDK.calls().size());
        String member = DmmSdkCore.getSettings().getUserId();
        assertEquals(List.of("init(jp.co.galratix.fanzagames.monmusutdx)", "boot([1])", "boot([2])",
                "signUp(3, m)", "signUp(33, m)", "login(5, m)", "promote(6, m)",
                "spend(4, " + member + ", 120.0)", "spend(1474, " + member + ", 120.0)", "spend(984, " + member + ", 120.0)"), calls);

        AiadSdkWrapper.clearInstance();
        // Without loginEventId, firstBoot and signUp send nothing even though their own ids are
        // set.
        DmmSdk.initialize(context, settings(RELEASE + EVENTS.replace("<loginEventId>5</loginEventId>", "")));
        int gated = AIADSDK.calls().size();
        AiadSdkWrapper.firstBoot();
        AiadSdkWrapper.signUp("m");
        AiadSdkWrapper.spend(1.0);
        assertEquals("without every event id only spend is sent",
                List.of("spend(4, " + member + ", 1.0)", "spend(1474, " + member + ", 1.0)", "spend(984, " + member + ", 1.0)"),
                AIADSDK.calls().subList(gated, AIADSDK.calls().size()));
    }

    /**
     * Throws JSONException when nothing was recorded, because index -1 is out of range.
     */
    private static JSONObject last(JSONArray requests) throws Exception {
        return requests.getJSONObject(requests.length() - 1);
    }

    /**
     * Matches the command quoted inside the body, e.g. "User.St" in {"command":"User.St",...}.
     */
    private static int count(JSONArray requests, String command) throws Exception {
        int n = 0;
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("body").contains("\"" + command + "\"")) {
                n++;
            }
        }
        return n;
    }
}
