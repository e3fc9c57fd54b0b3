/*
 * Drives whole launches of DmmMainActivity under Robolectric and checks the screens they pass
 * through, the results those screens finish with, and the task events they report. Screens records
 * the order in which screens were shown and the results they finished with. The listener stores
 * each TaskEvent as a "classType:eventType" string, so tests compare exact sequences. Each test
 * starts with Host.newProcess and registers the listener. Teardown unregisters it, clears the
 * AiadSdkWrapper instance, initializes DmmSdk again and resets the app state, because several
 * tests change settings or server state. The signInSandbox and registerProfile helpers act as the
 * user on the login screen and the profile page.
 */
package com.galratix.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.android.lib.auth.Auth;
import com.galratix.android.lib.auth.listener.AuthWebViewListener;
import com.galratix.android.lib.auth.util.HttpError;
import com.galratix.android.lib.auth.view.AuthWebView;
import com.galratix.asdk.R;
import com.galratix.asdk.api.dmp.AiadSdkWrapper;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.api.ui.WebPagesTest;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.anystore.auth.activity.LoginActivity;
import com.galratix.asdk.core.anystore.ui.DmmMainActivity;
import com.galratix.asdk.core.anystore.ui.UpdateAppActivity;
import com.galratix.asdk.core.anystore.view.AuthWebViewClient;
import com.galratix.asdk.core.sandbox.DmmSandboxLoginActivity;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;
import com.galratix.asdk.core.sandbox.entity.SaveLoginInfo;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the screens launched in this test; its top(), shown, results and external members are
     * what the assertions read.
     */
    private final Screens screens = new Screens();
    private final List<String> events = new ArrayList<>();
    /**
     * Flattens each event to "classType:eventType". Tests compare these strings in order, so the
     * order in which events are reported matters.
     */
    private final TaskEventListener recorder = event -> events.add(event.getClassType() + ":" + event.getEventType());

    @Before
    public void listen() {
        Host.newProcess();
        // Registered before any launch, so the launch's first events land at index 0 of events.
        // sandboxLaunchReachesTheGamesMainActivity depends on that.
        DmmSdk.registerTaskEventListener(recorder);
    }

    @After
    public void sandboxAgain() throws Exception {
        // Undoes what tests change. portalLaunch initializes with release settings and
        // configGetFailure installs a wrong consumer secret, so DmmSdk is initialized again with
        // only the context, and the app state goes back to plain "/app-state".
        DmmSdk.unregisterTaskEventListener(recorder);
        AiadSdkWrapper.clearInstance();
        DmmSdk.initialize(context);
        Host.standIn("/app-state");
    }

    /** The user on the sandbox login screen. */
    static void signInSandbox(Screens screens, String loginId, String password, boolean saveId) {
        // The launch reaches the login screen through other activities, so this waits until it is
        // on top before touching its views.
        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        Activity login = screens.top();
        ((EditText) login.findViewById(R.id.loginId)).setText(loginId);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.loginChkSaveId)).setChecked(saveId);
        // Returns right after the click without waiting for the outcome, so callers follow with
        // runUntil on the next screen or on screens.top() becoming null.
        login.findViewById(R.id.loginButton).performClick();
    }

    /** The user submits the profile page the launch opened (what its web page would do). */
    static void registerProfile(Screens screens) throws Exception {
        screens.runUntil(() -> screens.top() instanceof DmmWebViewActivity);
        WebView web = screens.top().findViewById(R.id.web_view);
        // The profile URL the launch loaded; its cookies come from CookieManager for that same
        // URL.
        String url = shadowOf(web).getLastLoadedUrl();
        // Posts the page's form with its cookies and returns the address the page would go to
        // next.
        String next = Host.submitPage(url, CookieManager.getInstance().getCookie(url), "result=nickname");
        // Hands that address to the page's own client, as a navigation from the page would, which
        // lets the profile step complete.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
    }

    @Test
    public void sandboxLaunchReachesTheGamesMainActivity() throws Exception {
        DmmMainActivity launcher = screens.launch(DmmMainActivity.class);
        signInSandbox(screens, "sandbox-player", "secret", false);
        registerProfile(screens);
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);

        // The full sandbox path in order: launcher, sandbox authentication, sandbox login, profile
        // page, then the game's activity.
        assertEquals(List.of("DmmMainActivity", "DmmSandboxAuthenticationActivity", "DmmSandboxLoginActivity",
                "DmmWebViewActivity", "UnityPlayerActivity"), screens.shown);
        // The launcher finishes once the game's activity is running.
        assertTrue(launcher.isFinishing());
        ImageView logo = launcher.findViewById(R.id.splash_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // A sandbox launch with the plain app state shows dmmgames_logo; with adult=1,
        // portalLaunch expects fanza_games_logo instead.
        assertEquals(R.drawable.dmmgames_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Only the first six events are compared, so events reported after them cannot fail this
        // test.
        assertEquals(List.of("272:257", "257:257", "274:262", "257:258", "257:261", "272:258"), events.subList(0, 6));
        // The unique id stored by the sandbox login becomes the SDK settings' unique id.
        assertEquals(new SandboxUserInfo(context).getUniqueId(), DmmSdkCore.getSettings().getUniqueId());
        assertTrue(DmmSdkCore.isInitialized());
    }

    @Test
    public void portalLaunchLogsInThroughTheLoginPage() throws Exception {
        // ids[0] is the unique id and ids[1] the secure id, as the cookie names on the next lines
        // show.
        String[] ids = Host.portalLogin(context, "portal-player");
        DmmSdkCore.initializeEndpoints();
        // Submits the profile page ahead of the launch with this user's cookies. The expected
        // screens below therefore contain no DmmWebViewActivity.
        Host.submitPage(DmmSdkCore.getWebViewEndpoints().getProfile(), "dmm_app_uid=" + ids[0] + "; secid=" + ids[1], "");
        // Logging out forces the launch through LoginActivity.
        Auth.logout(context);
        DmmSdk.initialize(context, AsdkCoreTest.settings(AsdkCoreTest.RELEASE));
        // adult=1 is what switches the splash to the fanza logo checked further down.
        Host.standIn("/app-state?adult=1");

        DmmMainActivity launcher = screens.launch(DmmMainActivity.class);
        screens.runUntil(() -> screens.top() instanceof LoginActivity);
        WebView web = screens.top().findViewById(R.id.loginWebView);
        String loginPage = shadowOf(web).getLastLoadedUrl();
        // The assertion message is the loaded URL itself, so a failure shows where the login page
        // actually pointed.
        assertTrue(loginPage, loginPage.startsWith("https://www.portal-jp.example/my/-/authorize/"));
        String redirect = Host.signIn(loginPage, "portal-player", "pass-portal-player");
        // Feeding the sign-in redirect to the login page's client completes the portal login, and
        // LoginActivity then finishes with RESULT_OK.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);

        assertEquals(List.of("DmmMainActivity", "DmmGameAuthenticationActivity", "LoginActivity",
                "UnityPlayerActivity"), screens.shown);
        assertTrue(screens.results.contains("LoginActivity=" + Activity.RESULT_OK));
        assertEquals(ids[0], DmmSdkCore.getSettings().getUniqueId());
        assertTrue(Auth.isLogin(context));
        ImageView logo = launcher.findViewById(R.id.splash_logo);
        assertEquals(R.drawable.fanza_games_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The access request is sent asynchronously, so this polls the recorded requests until one
        // carries the user id. The lambda cannot throw checked exceptions, so they are rethrown as
        // AssertionError.
        screens.runUntil(() -> {
            try {
                return Host.requests("/freegame_app_access.php").toString().contains(DmmSdk.getSettings().getUserId());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void maintenanceShowsTheServersMessage() throws Exception {
        // The message is URL-encoded so the Japanese text survives the query string; the dialog
        // must show it unchanged.
        Host.standIn("/app-state?maintenance=1&message=" + java.net.URLEncoder.encode("只今メンテナンス中", "UTF-8"));
        DmmMainActivity launcher = screens.launch(DmmMainActivity.class);
        screens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("只今メンテナンス中", shadowOf(dialog).getMessage().toString());
        assertEquals(context.getString(R.string.dialog_mente_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the maintenance dialog finishes the launcher, and no screen opens after it.
        screens.runUntil(launcher::isFinishing);
        assertEquals(List.of("DmmMainActivity"), screens.shown);
    }

    @Test
    public void configGetFailureShowsAnErrorDialog() {
        // A wrong consumer secret makes the config fetch fail, which shows the IO error dialog and
        // reports the "272:260" event.
        DmmSdkCore.initializeConsumer("sandbox-consumer-key", "not-the-secret");
        screens.launch(DmmMainActivity.class);
        screens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.dialog_io_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(events.contains("272:260"));
    }

    @Test
    public void unknownExploitIdLogsInAgain() {
        // A unique id that the server never issued makes the launch leave sandbox authentication
        // for game authentication and its LoginActivity.
        new SandboxUserInfo(context).setUniqueId("never-issued");
        screens.launch(DmmMainActivity.class);
        screens.runUntil(() -> screens.top() instanceof LoginActivity);
        assertEquals(List.of("DmmMainActivity", "DmmSandboxAuthenticationActivity", "DmmGameAuthenticationActivity",
                "LoginActivity"), screens.shown);
    }

    @Test
    public void backingOutOfTheLoginScreensEndsInTheAuthErrorDialog() {
        DmmMainActivity launcher = screens.launch(DmmMainActivity.class);
        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        // Pressing back on the login screen cancels it, and the sandbox authentication behind it
        // cancels too, in that order, ending in the auth error dialog.
        screens.top().onBackPressed();
        screens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(List.of("DmmSandboxLoginActivity=" + Activity.RESULT_CANCELED,
                "DmmSandboxAuthenticationActivity=" + Activity.RESULT_CANCELED), screens.results);
        assertEquals(context.getString(R.string.dialog_auth_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the portal's authentication screen, backed out the same way: no result data
        events.clear();
        // authToDmm starts an activity for a result. The test returns RESULT_CANCELED with null
        // data straight to the launcher, which must report exactly one "272:260" event.
        launcher.authToDmm();
        shadowOf(launcher).receiveResult(shadowOf(launcher).peekNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(List.of("272:260"), events);
    }

    @Test
    public void loginPageLinksAndLoadErrors() {
        // The listener records only load start, success and failure; the login callbacks are left
        // empty.
        List<String> seen = new ArrayList<>();
        AuthWebView web = new AuthWebView(context, null);
        AuthWebViewClient client = new AuthWebViewClient(context, new AuthWebViewListener() {
            @Override public void onWebViewLoadStart(String url) { seen.add("start"); }
            @Override public void onWebViewLoadSuccess(String url) { seen.add("success"); }
            @Override public void onWebViewLoadFail(int type, String description, String url) { seen.add("fail"); }
            @Override public void onStartPublishToken() { }
            @Override public void onCompleteLogin() { }
            @Override public void onFailedLogin(HttpError error) { }
            @Override public void onCancelLogin() { }
        });
        web.setWebViewClient(client);
        web.loadLogin(true);
        // the login page's link to make an account opens the register page in the same view
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.portal-one.example/my/-/register/?client_id=sampleclient"));
        assertEquals(AuthWebView.ViewType.REGISTER, web.getViewType());

        // an image of the page that fails to load fails nothing
        client.onReceivedError(web, WebPagesTest.fakeRequest(false), WebPagesTest.fakeError());
        client.onPageFinished(web, "https://www.portal-one.example/my/-/register/");
        assertEquals(List.of("success"), seen);
    }

    /** Android hands the caller the result an activity holds when it finishes: this keeps it. */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        static int code;
        static Intent intent;

        @Implementation
        @Override
        protected void finish() {
            // Read before super.finish(), so this is the result code and intent the activity held
            // at the moment it finished.
            code = getResultCode();
            intent = getResultIntent();
            super.finish();
        }
    }

    @Test
    public void aNewerVersionOnTheStoreOpensTheUpdateScreen() throws Exception {
        // apk_version=129 makes the launch open the update screen; UpdateTest shows that 128 does
        // not.
        Host.standIn("/app-state?apk_version=129");
        screens.launch(DmmMainActivity.class);
        screens.runUntil(() -> screens.top() instanceof UpdateAppActivity);
        screens.top().onBackPressed();
        screens.runUntil(() -> screens.top() == null);
        assertEquals(List.of("DmmMainActivity", "UpdateAppActivity"), screens.shown);
        // Backing out of the update screen cancels it, while the launcher still finishes with
        // RESULT_OK.
        assertEquals(List.of("UpdateAppActivity=" + Activity.RESULT_CANCELED, "DmmMainActivity=" + Activity.RESULT_OK),
                screens.results);
    }

    @Test
    @Config(shadows = ResultAtFinish.class)
    public void sandboxLoginScreenRules() throws Exception {
        Intent intent = new Intent(context, DmmSandboxLoginActivity.class).putExtra("loginActivityRefererUserOnResult", true);
        Activity login = screens.launch(intent);
        TextView announce = login.findViewById(R.id.loginAnnounce);
        // Empty id and password show the empty-input message and leave the screen open.
        signInSandbox(screens, "", "", false);
        assertEquals(context.getString(R.string.sandbox_login_empty), announce.getText().toString());

        // Signing in with the save box checked stores the id in SaveLoginInfo and a unique id in
        // SandboxUserInfo.
        signInSandbox(screens, "rules-player", "right", true);
        screens.runUntil(() -> screens.top() == null);
        assertEquals(List.of("DmmSandboxLoginActivity=" + Activity.RESULT_OK), screens.results);
        assertEquals("rules-player", new SaveLoginInfo(context).getSaveLoginId());
        assertNotNull(new SandboxUserInfo(context).getUniqueId());

        login = screens.launch(intent);
        assertEquals("the saved id is filled in", "rules-player", ((EditText) login.findViewById(R.id.loginId)).getText().toString());
        // Signing in again with the box unchecked clears the saved id, so the next launch shows an
        // empty field and getSaveLoginId returns null.
        signInSandbox(screens, "rules-player", "right", false);
        screens.runUntil(() -> screens.top() == null);
        login = screens.launch(intent);
        assertEquals("not saved", "", ((EditText) login.findViewById(R.id.loginId)).getText().toString());
        assertNull(new SaveLoginInfo(context).getSaveLoginId());

        // Three wrong passwords in a row. Each time the screen shows the message with a final
        // period, and the result intent carries it without one.
        for (int attempt = 0; attempt < 3; attempt++) {
            signInSandbox(screens, "rules-player", "wrong", false);
            // Waits until the announce text is non-empty. Clearing it at the end of each loop lets
            // the next attempt wait for a fresh message.
            screens.runUntil(() -> !"".contentEquals(((TextView) screens.top().findViewById(R.id.loginAnnounce)).getText()));
            assertEquals("ログインIDまたはパスワードが正しくありません。",
                    ((TextView) screens.top().findViewById(R.id.loginAnnounce)).getText().toString());
            assertEquals("ログインIDまたはパスワードが正しくありません",
                    shadowOf(screens.top()).getResultIntent().getStringExtra("loginErrorMessageFromPortalApp"));
            ((TextView) screens.top().findViewById(R.id.loginAnnounce)).setText("");
        }
        // After the three failures, even the right password finds the account locked. The screen
        // opens the unlock page outside the app and finishes cancelled with the lock message.
        signInSandbox(screens, "rules-player", "right", false);
        screens.runUntil(() -> screens.top() == null);
        assertEquals("a locked account opens the page that unlocks it",
                "https://www.portal-com.example/my/-/unlock/?login_id=rules-player", screens.external.get(0).getDataString());
        assertEquals("the caller gets the result that was set when the screen finished",
                Activity.RESULT_CANCELED, ResultAtFinish.code);
        assertEquals("アカウントがロックされました", ResultAtFinish.intent.getStringExtra("loginErrorMessageFromPortalApp"));

        login = screens.launch(intent);
        login.findViewById(R.id.closebutton).performClick();
        screens.runUntil(() -> screens.top() == null);
        // The close button puts "CANCELD_LOGIN", spelled as the code has it, into the result
        // intent.
        assertEquals("CANCELD_LOGIN", shadowOf(login).getResultIntent().getStringExtra("loginErrorMessageFromPortalApp"));
    }
}
