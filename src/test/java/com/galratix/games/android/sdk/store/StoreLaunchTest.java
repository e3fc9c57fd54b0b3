/*
 * Robolectric tests launch DmmGamesStoreSdkMainActivity and follow it through sandbox login,
 * profile registration, maintenance and API failures. It ends either by starting the Unity player
 * with RESULT_OK, or by showing an error dialog and finishing with RESULT_CANCELED and error
 * extras. Each test begins in a new Host process and reuses StoreSdkTest's teardown afterwards.
 * release() replaces the SDK instance with one built from NATIVE engine settings before a launch.
 * Error paths share closeTheErrorDialog, which closes the dialog and waits for the launcher to
 * leave, and result(), which reads the launcher's cancelled result.
 */
package com.galratix.games.android.sdk.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.android.lib.auth.Auth;
import com.galratix.asdk.R;
import com.galratix.asdk.core.sandbox.DmmSandboxLoginActivity;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;
import com.galratix.games.android.webview.DmmGamesWebViewActivity;
import com.galratix.games.api.mobile.ConfigGetApi;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import standin.Host;
import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class StoreLaunchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    /**
     * Set by launch(); result() and the splash checks read the most recently launched instance.
     */
    private DmmGamesStoreSdkMainActivity launcher;

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    @After
    public void theAppsSdk() throws Exception {
        new StoreSdkTest().theAppsSdk();
    }

    private void launch() {
        launcher = screens.launch(DmmGamesStoreSdkMainActivity.class);
    }

    private void release() throws Exception {
        // noSdk runs before createInstance, so the launcher then finds this newly created instance
        // with default engine settings.
        StoreSdkTest.noSdk();
        DmmGamesStoreSdk.createInstance(context, new StoreSdkTest.EngineSettings(), "NATIVE");
    }

    /** The shown error dialog: its message; the user closes it. */
    private String closeTheErrorDialog() {
        // The dialog must be both present and showing, since an earlier dialog may still be
        // returned by getLatestAlertDialog.
        screens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until nothing is on top or the launcher is no longer on top, so the result is read
        // only after the launcher has finished.
        screens.runUntil(() -> screens.top() == null || !(screens.top() instanceof DmmGamesStoreSdkMainActivity));
        return message;
    }

    private Intent result() {
        // Every error path must end cancelled; the intent then holds errorCode and, for API
        // failures, httpStatus or apiErrorCode.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(launcher).getResultCode());
        return shadowOf(launcher).getResultIntent();
    }

    private void signInSandbox(String loginId) {
        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        Activity login = screens.top();
        ((EditText) login.findViewById(R.id.loginId)).setText(loginId);
        ((EditText) login.findViewById(R.id.loginPassword)).setText("pw");
        login.findViewById(R.id.loginButton).performClick();
    }

    /** The user registers on the profile page; it gives the new user's id. */
    private void registerProfile() throws Exception {
        screens.runUntil(() -> screens.top() instanceof DmmGamesWebViewActivity);
        // The profile page uses the web_view id from the store menu's own resource package, not
        // the SDK's R.
        WebView web = screens.top().findViewById(com.galratix.games.android.menu.store.optional.R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                Host.submitPage(url, CookieManager.getInstance().getCookie(url), "result=nick"));
    }

    @Test
    public void sandboxLaunchRegistersTheProfileThenStartsTheGame() throws Exception {
        launch();
        // The version text joins the engine name given to createInstance with the SDK version.
        assertEquals("SDK Version NATIVE 1.2.0", ((TextView) launcher.findViewById(R.id.splash_sdk_version)).getText().toString());
        signInSandbox("store-player-" + System.nanoTime());
        registerProfile();
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);

        assertEquals(List.of("DmmGamesStoreSdkMainActivity", "DmmSandboxAuthenticationActivity", "DmmSandboxLoginActivity",
                "DmmGamesWebViewActivity", "UnityPlayerActivity"), screens.shown);
        // A full sandbox launch finishes the launcher with RESULT_OK, and without adult=1 the
        // splash shows the dmmgames_logo resource.
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertEquals(R.drawable.dmmgames_logo,
                shadowOf(((ImageView) launcher.findViewById(R.id.splash_logo)).getDrawable()).getCreatedFromResId());
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        assertTrue(sdk.isInitialized());
        assertEquals(new SandboxUserInfo(context).getUniqueId(), sdk.getUniqueId());
        assertTrue(sdk.getMenu() != null && sdk.getDmmGamesId() != null);
        assertEquals("http://osapi.portal-one.example/social/rest", sdk.getEndpoint().getSocialApiEndpoint());
    }

    @Test
    public void maintenanceEndsTheLaunch() throws Exception {
        release();
        // The maintenance message is URL-encoded in the query and comes back decoded as the dialog
        // message, with error code 1004 and no screen after the launcher.
        Host.standIn("/app-state?maintenance=1&message=" + java.net.URLEncoder.encode("明日まで", "UTF-8"));
        launch();
        assertEquals("明日まで", closeTheErrorDialog());
        assertEquals(1004, result().getIntExtra("errorCode", 0));
        assertEquals(List.of("DmmGamesStoreSdkMainActivity"), screens.shown);
    }

    @Test
    public void configGetFailures() throws Exception {
        // Each case is {query flag, dialog suffix, errorCode, httpStatus}; for example
        // platform=down shows "エラーコード: 2001_503", meaning errorCode 2001 and httpStatus 503.
        String[][] cases = {{"platform=down", "2001_503", "2001", "503"}, {"platform=empty", "2002_200", "2002", "200"}};
        for (String[] failure : cases) {
            Host.standIn("/app-state?" + failure[0]);
            launch();
            assertTrue(closeTheErrorDialog().endsWith("エラーコード: " + failure[1]));
            assertEquals(Integer.parseInt(failure[2]), result().getIntExtra("errorCode", 0));
            assertEquals(Integer.parseInt(failure[3]), result().getIntExtra("httpStatus", 0));
        }
        Host.standIn("/app-state");
        StoreSdkTest.noSdk();
        // With the maintenance API skipped and a wrong consumer secret, the config call fails with
        // code 2003 and HTTP status 401.
        DmmGamesStoreSdk.createInstance(context, new StoreSdkTest.EngineSettings() {
            @Override public String getConsumerSecret() { return "not-the-secret"; }
            @Override public boolean isSkipMaintenanceApi() { return true; }
        }, "NATIVE");
        launch();
        assertTrue(closeTheErrorDialog().endsWith("エラーコード: 2003_401"));
        assertEquals(2003, result().getIntExtra("errorCode", 0));
    }

    @Test
    public void loginCancelledAndUnknownUser() {
        launch();
        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        // Closing the login screen ends the launch with code 1001.
        screens.top().findViewById(R.id.closebutton).performClick();
        assertTrue(closeTheErrorDialog().endsWith("エラーコード: 1001"));
        assertEquals(1001, result().getIntExtra("errorCode", 0));

        // A unique id that was never issued gets suffix 3003_200_300: error code 3003, HTTP status
        // 200 and API error code 300.
        new SandboxUserInfo(context).setUniqueId("never-issued");
        new SandboxUserInfo(context).setSecureId("s");
        launch();
        assertTrue(closeTheErrorDialog().endsWith("エラーコード: 3003_200_300"));
        assertEquals(3003, result().getIntExtra("errorCode", 0));
        assertEquals(300, result().getIntExtra("apiErrorCode", 0));
    }

    @Test
    public void anOkLoginWithoutItsIdsFails() {
        launch();
        // Idles the main looper in 100 ms steps until the launcher has started the login for a
        // result.
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(launcher).peekNextStartedActivityForResult() != null;
        });
        // The plain started intent is consumed first; the login request is taken from the
        // for-result record, so the test can answer it itself.
        shadowOf(launcher).getNextStartedActivity();
        Intent login = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // the login screen answers OK, but no login stands behind it
        shadowOf(launcher).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(closeTheErrorDialog().endsWith("エラーコード: 1002"));
        assertEquals(1002, result().getIntExtra("errorCode", 0));
    }

    @Test
    public void profileRegistrationCancelled() {
        launch();
        signInSandbox("store-quitter-" + System.nanoTime());
        screens.runUntil(() -> screens.top() instanceof DmmGamesWebViewActivity);
        // Closing the profile page ends the launch with code 1003.
        screens.top().findViewById(com.galratix.games.android.menu.store.optional.R.id.btn_close).performClick();
        assertTrue(closeTheErrorDialog().endsWith("エラーコード: 1003"));
        assertEquals(1003, result().getIntExtra("errorCode", 0));
    }

    @Test
    public void failedPortalLoginCanBeRetried() throws Exception {
        release();
        // The profile is registered before the launch by posting an empty form to the profile page
        // from the config, using the portal login's ids as cookies.
        String[] ids = Host.portalLogin(context, "retrying-player");
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        String profilePage = new ConfigGetApi.Request(sdk.getConsumerWithoutOAuthToken()).execute(sdk.getExecutor())
                .get().get().getResult().getWebView().getProfile();
        Host.submitPage(profilePage, "dmm_app_uid=" + ids[0] + "; secid=" + ids[1], "");
        // The active network is kept so it can be put back; clearing it makes the first login
        // attempt fail with the login-failed dialog.
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Host.standIn("/app-state?adult=1");

        launch();
        screens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ログインに失敗しました", shadowOf(dialog).getMessage().toString());
        // The network comes back before the negative button is pressed, so the retry it triggers
        // can succeed and reach the player.
        shadowOf(network).setActiveNetworkInfo(online);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);

        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        // With adult=1 the splash shows the fanza_games_logo resource instead.
        assertEquals(R.drawable.fanza_games_logo,
                shadowOf(((ImageView) launcher.findViewById(R.id.splash_logo)).getDrawable()).getCreatedFromResId());
        assertEquals(ids[0], sdk.getUniqueId());
        assertEquals(Auth.getUserId(context), sdk.getOpenId());
        assertFalse(sdk.getAccessToken().isEmpty());
        // Waits until the host has recorded a request to the access endpoint carrying
        // app_id=800001; checked exceptions become assertion failures inside the lambda.
        screens.runUntil(() -> {
            try {
                return Host.requests("/freegame_app_access.php").toString().contains("app_id=800001");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
