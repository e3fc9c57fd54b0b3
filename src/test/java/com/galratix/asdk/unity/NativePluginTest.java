/*
 * Robolectric tests drive NativePlugin as Unity code would call it, then check what it sends back
 * through UnityPlayer's message list or which activities it starts. Every test starts in a new
 * Host process with endpoints loaded and a UnityPlayerActivity set as UnityPlayer.currentActivity,
 * so intents the plugin starts are read from that activity's shadow. Asynchronous answers are
 * awaited until a message holding the call's subject id appears, and then the last message is
 * read; it must address the SdkBridge object. The class-level setup turns on the non-native
 * setting before any test, as a Unity build does.
 */
package com.galratix.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.asdk.R;
import com.galratix.asdk.api.AsdkCoreTest;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DmmSdkSetting;
import com.galratix.asdk.api.TaskEvent;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.anystore.ui.DmmMainActivity;
import com.galratix.asdk.core.sandbox.DmmSandboxLoginActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

import standin.Host;
import standin.Screens;

/** Runs as a Unity build: the Unity glue turns non-native mode on before the SDK starts. */
@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    /**
     * The name passed here is the Unity object that answers are addressed to; lastMessage checks
     * it as the first element of every message.
     */
    private final NativePlugin plugin = new NativePlugin("SdkBridge");

    @BeforeClass
    public static void unityBuild() {
        // Runs once, before the SDK starts in unityIsRunning, so launchEndsInTheUnityPlayer can
        // assert isNotUseNativeImplementation as its first step.
        DmmSdkSetting.enableIsNotUseNativeImplementation();
    }

    @Before
    public void unityIsRunning() throws Exception {
        // Order matters: endpoints are loaded into the new process, and the launched player is
        // stored as UnityPlayer.currentActivity so that started() finds the plugin's intents on
        // it.
        Host.newProcess();
        DmmSdkCore.initializeEndpoints();
        UnityPlayer.currentActivity = screens.launch(UnityPlayerActivity.class);
    }

    @After
    public void defaults() throws Exception {
        // The plugin is torn down first; then the app-state path is set back without the query
        // flags (community=0, adult=1, home=...) that individual tests add.
        plugin.tearDown();
        Host.standIn("/app-state");
    }

    /** The last message native code sent to Unity, as {method, JSON}. */
    private static JSONObject lastMessage(String method) throws Exception {
        // Each entry is {object name, method, JSON text}; with no messages yet, size() - 1 is -1
        // and get throws.
        List<String[]> messages = UnityPlayer.messages();
        String[] last = messages.get(messages.size() - 1);
        assertEquals("SdkBridge", last[0]);
        assertEquals(method, last[1]);
        return new JSONObject(last[2]);
    }

    private Intent started() {
        // Takes the next started intent off the player's shadow, or gives null when none was
        // started, which storeAndBrowserIntents asserts after openCommunity without a community.
        return shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
    }

    private void installStore() {
        // A bare PackageInfo under the store's package name is enough for isDmmGamesStoreInstalled
        // to turn true; after that, the open calls start explicit store components instead of
        // download URLs.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.galratix.app.store";
        shadowOf(context.getPackageManager()).installPackage(store);
    }

    @Test
    public void launchEndsInTheUnityPlayer() {
        assertTrue(DmmSdk.getSettings().isNotUseNativeImplementation());
        screens.launch(DmmMainActivity.class);
        // Launching the main activity leads through sandbox authentication; the test waits for the
        // login screen before it fills in the fields.
        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        Activity login = screens.top();
        ((EditText) login.findViewById(R.id.loginId)).setText("unity-player");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("pw");
        login.findViewById(R.id.loginButton).performClick();
        screens.runUntil(() -> screens.top() instanceof DmmWebViewActivity);
        WebView web = screens.top().findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        try {
            // The result form is handed straight to the page's WebViewClient, with the page's own
            // cookies, so the submission runs through the same path as a real page post.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    Host.submitPage(url, CookieManager.getInstance().getCookie(url), "result=u"));
        } catch (Exception e) {
            // The call declares checked exceptions; wrapping them keeps the test free of a throws
            // clause while still failing it.
            throw new AssertionError(e);
        }
        // Waits for both conditions, because the proxy activity is shown before the final player;
        // the list then pins the whole order, starting with the player launched in setup.
        screens.runUntil(() -> screens.shown.size() == 7 && screens.top() instanceof UnityPlayerActivity);
        assertEquals(List.of("UnityPlayerActivity", "DmmMainActivity", "DmmSandboxAuthenticationActivity",
                "DmmSandboxLoginActivity", "DmmWebViewActivity", "UnityPlayerProxyActivity", "UnityPlayerActivity"), screens.shown);
    }

    @Test
    public void jsonAnswers() throws Exception {
        String uniqueId = AsdkCoreTest.userWithProfile(context, "json-player");
        DmmSdkCore.initializeUser(uniqueId);

        JSONObject login = new JSONObject(plugin.getLoginInfoAsJson());
        assertEquals(DmmSdk.getSettings().getUserId(), login.getString("userId"));
        // exploitId carries the unique id of the user created above.
        assertEquals(uniqueId, login.getString("exploitId"));
        assertEquals(DmmSdkCore.getToken(), login.getJSONObject("accessToken").getString("token"));
        assertEquals(DmmSdkCore.getSettings().getSt(), login.getJSONObject("securityToken").getString("token"));

        JSONObject settings = new JSONObject(plugin.getSdkSettingsAsJson());
        assertEquals("900001", settings.getString("appId"));
        assertEquals("sandbox", settings.getString("developmentMode"));
        assertEquals("sandbox-consumer-secret", settings.getString("consumerSecret"));

        // Compared as exact text, so key order and the absence of spaces are part of what is
        // checked.
        assertEquals("{\"adult\":false,\"scheme\":\"http\",\"host\":\"osapi.portal-one.example\",\"endpoint\":\"/social/rest\"}",
                plugin.getSocialApiInfoAsJson());
        assertEquals("{\"available\":true,\"title\":\"コミュニティ\"}", plugin.getCommunityInfoAsJson());
        // The changed flag only shows after endpoints are loaded again, which is why
        // initializeEndpoints follows.
        Host.standIn("/app-state?community=0");
        DmmSdkCore.initializeEndpoints();
        assertEquals("{\"available\":false}", plugin.getCommunityInfoAsJson());
    }

    @Test
    public void storeAndBrowserIntents() throws Exception {
        DmmSdkCore.initializeEndpoints();
        assertFalse(plugin.isDmmGamesStoreInstalled());
        plugin.openGameStore();
        assertEquals("http://www.store.example/app/-/appstore/download/", started().getDataString());
        // Without the store, a recommended game opens the same download page as openGameStore,
        // whatever the app id.
        plugin.openRecommendedGame("100101");
        assertEquals("http://www.store.example/app/-/appstore/download/", started().getDataString());
        plugin.openTermsOfService();
        assertEquals("https://www.portal-com.example/rule/", started().getDataString());
        plugin.openCommunity();
        assertEquals("https://community.sample.example/900001/", started().getDataString());

        // adult=1 switches to the adult store address, and community=0 makes openCommunity start
        // nothing.
        Host.standIn("/app-state?adult=1&community=0");
        DmmSdkCore.initializeEndpoints();
        plugin.openMyGames();
        assertEquals("http://www.store-adult.example/app/-/appstore/download/", started().getDataString());
        plugin.openCommunity();
        assertNull("no community, nothing opens", started());

        installStore();
        assertTrue(plugin.isDmmGamesStoreInstalled());
        // Each pair is {no-argument method name, store activity}; the methods are called through
        // reflection, and each intent must carry extrakeyIsAdult true, still set from adult=1
        // above.
        String[][] screens = {{"openGameStore", "MainActivity"}, {"openMyGames", "MyAppActivity"},
                {"openInformation", "AnnouncementListActivity"}};
        for (String[] screen : screens) {
            NativePlugin.class.getMethod(screen[0]).invoke(plugin);
            Intent intent = started();
            assertEquals("com.galratix.app.store.activity." + screen[1], intent.getComponent().getClassName());
            assertTrue(intent.getBooleanExtra("extrakeyIsAdult", false));
        }
        // With the store installed, a recommended game goes to the store's netgame scheme and
        // carries the app id as an extra.
        plugin.openRecommendedGame("200201");
        Intent game = started();
        assertEquals("dmmgamestore://netgame", game.getDataString());
        assertEquals("200201", game.getStringExtra("extrakeyAppId"));
    }

    /** Opens a page the way Unity does and lets the host act on it; returns the result sent. */
    private JSONObject webViewResult(int page, String subjectId, Runnable host) throws Exception {
        // The count is taken before opening, so the wait ends only once the page's screen has
        // actually been added.
        int opened = screens.shown.size();
        plugin.openWebView(page, null, subjectId);
        screens.runUntil(() -> screens.shown.size() > opened);
        host.run();
        // The result is read only after the player is back on top; it must be OnWebViewResult and
        // must echo the subjectId passed in.
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);
        JSONObject result = lastMessage("OnWebViewResult");
        assertEquals(subjectId, result.getString("subjectId"));
        return result.getJSONObject("webViewEvent");
    }

    private void submitPage(String form) {
        WebView web = screens.top().findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        try {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    Host.submitPage(url, CookieManager.getInstance().getCookie(url), form));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void openWebViewReportsEachKind() throws Exception {
        // ids holds {unique id, secure id}, both written to the settings before endpoints are
        // loaded.
        String[] ids = Host.portalLogin(context, "webview-player");
        DmmSdkCore.getSettings().setUniqueId(ids[0]);
        DmmSdkCore.getSettings().setSecureId(ids[1]);
        DmmSdkCore.initializeEndpoints();

        // Page 4 is answered as success (kind 1), while the unrelated inquiry-dialog close event
        // must not end it first.
        JSONObject succeeded = webViewResult(4, "s1", () -> {
            // an event of another page does not answer this one
            DmmSdk.dispatchTaskEvent(new TaskEvent(TaskEvent.CLASS_INQUIRY_DIALOG, TaskEvent.EVENT_CLOSE));
            // Repeated result keys come back as the values array in form order, here ["x","y"].
            submitPage("result=x&result=y");
        });
        assertEquals(1, succeeded.getInt("kind"));
        assertEquals(new JSONArray(List.of("x", "y")).toString(), succeeded.getJSONArray("values").toString());

        // The close button yields kind 3 for page 7.
        JSONObject cancelled = webViewResult(7, "s2", () -> screens.top().findViewById(R.id.btn_close).performClick());
        assertEquals(3, cancelled.getInt("kind"));

        // Advancing the main looper by exactly the configured timeout makes page 2 fail with kind
        // 2 and the timeout message.
        JSONObject failed = webViewResult(2, "s3",
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DmmSdk.getSettings().getWebViewTimeoutValue())));
        assertEquals(2, failed.getInt("kind"));
        assertEquals("タイムアウトしました。", failed.getString("message"));

        // Page 1 reports kind 4 with a single value instead of a values array.
        JSONObject registered = webViewResult(1, "s4", () -> submitPage("result=nick"));
        assertEquals(4, registered.getInt("kind"));
        assertEquals("nick", registered.getString("value"));
    }

    @Test
    public void recommendedGames() throws Exception {
        plugin.getRecommendedGames("r1");
        // The id is matched with its quotes, so "r1" does not match a longer id such as "r1x".
        Host.await(() -> UnityPlayer.messages().stream().anyMatch(m -> m[2].contains("\"r1\"")));
        JSONObject result = lastMessage("OnGetRecommendedGamesResult");
        assertFalse(result.getBoolean("isError"));
        JSONArray games = result.getJSONArray("games");
        assertEquals("the running game and browser games are left out", 2, games.length());
        assertEquals("100101", games.getJSONObject(0).getString("appId"));
        assertTrue(games.getJSONObject(0).getBoolean("isNew"));

        // Both home=error and home=down must still send a result, flagged with isError true.
        for (String home : new String[] {"error", "down"}) {
            Host.standIn("/app-state?home=" + home);
            plugin.getRecommendedGames("r-" + home);
            Host.await(() -> UnityPlayer.messages().stream().anyMatch(m -> m[2].contains("\"r-" + home + "\"")));
            assertTrue(home, lastMessage("OnGetRecommendedGamesResult").getBoolean("isError"));
        }
    }

    /** Android's text toast, which has a view (Robolectric's has none). */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            // Giving the toast a real view lets the test add it to and remove it from the window
            // manager, which is what the plugin waits on.
            toast.setView(view);
            return toast;
        }
    }

    @Test
    @Config(shadows = TextToast.class)
    public void toastResultWhenTheToastLeaves() throws Exception {
        plugin.showToast("こんにちは", "t1");
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("こんにちは", ShadowToast.getTextOfLatestToast());
        // The message count is taken before the view is shown, so both the silent add and the
        // later answer can be measured against it.
        int before = UnityPlayer.messages().size();
        // the system shows the toast's view in a window, then takes it away
        Toast toast = ShadowToast.getLatestToast();
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windows.addView(toast.getView(), new WindowManager.LayoutParams());
        // Showing the view alone sends nothing; the answer is only sent on removal.
        assertEquals(before, UnityPlayer.messages().size());
        windows.removeView(toast.getView());
        Host.await(() -> UnityPlayer.messages().size() > before);
        assertEquals("{\"subjectId\":\"t1\"}", lastMessage("OnShowToastResult").toString());
    }

    @Test
    @SuppressWarnings("removal")
    public void rebootSchedulesTheLaunchThenExits() {
        // The current manager is kept so the finally block can put it back whatever happens.
        SecurityManager before = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException that carries the status; the empty
        // checkPermission allows everything else, including putting the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            plugin.reboot();
            fail("the process exits");
        } catch (SecurityException exit) {
            // Status 0 shows that reboot exits normally after scheduling.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fire at most 100 ms from now, which allows for the time between
        // scheduling and this check.
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 100);
        // The alarm's pending intent must target the same component as the app's launch intent, so
        // the app starts again after the exit.
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(),
                launch.getComponent());
    }
}
