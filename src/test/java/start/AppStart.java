/*
 * Runs the app's SDK launchers under Robolectric as three tests and prints what each screen shows.
 * asdk and unity share launch, which registers a task-event listener, starts DmmMainActivity,
 * submits the sandbox login form, answers a DmmWebViewActivity page when one appears and ends on a
 * UnityPlayerActivity, unregistering the listener last. store does the same with the Store SDK's
 * launcher and confirmPage, then creates a payment and confirms its page. Each page is answered by
 * sending its URL, cookie and form to Host.submitPage and passing the URL that comes back to the
 * page's WebViewClient as its next navigation.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DmmSdkSetting;
import com.galratix.asdk.api.TaskEventListener;
import com.galratix.asdk.api.ui.DmmNavigationView;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.core.anystore.ui.DmmMainActivity;
import com.galratix.asdk.core.sandbox.DmmSandboxLoginActivity;
import com.galratix.asdk.unity.NativePlugin;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdkMainActivity;
import com.galratix.games.android.webview.DmmGamesWebViewActivity;
import com.galratix.games.api.opensocial.DmmGamesPaymentApi;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Screens;

/**
 * The start: Android (Robolectric) starts the app (its Application, then a launcher) against the
 * stand-in; this class does only the host's part (the user's input, what the web pages do) and
 * prints what the program shows and does. Run one launcher: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The [start] prefix sets these lines apart from the AIADSDK and UnitySendMessage lines the
     * stubs print to the same output.
     */
    private static void print(String line) {
        System.out.println("[start] " + line);
    }

    /**
     * The asdk launcher DmmMainActivity, sandbox mode, a new player; then the game shows the SDK's
     * drawer menu in its own screen.
     */
    @Test
    public void asdk() throws Exception {
        Screens screens = new Screens();
        launch(screens);
        Activity game = screens.top();
        // The drawer is built on the activity launch left on top, the game's UnityPlayerActivity,
        // and becomes that activity's whole content view.
        DmmNavigationView drawer = new DmmNavigationView(game);
        game.setContentView(drawer);
        StringBuilder buttons = new StringBuilder();
        // Reads the labels of the eight drawer entries in this order, printed as "drawer menu:
        // [label] [label] ..."; each id must name a TextView in the drawer, or the cast or getText
        // call fails.
        for (int id : new int[] {R.id.drawer_point, R.id.drawer_mygame, R.id.drawer_community, R.id.drawer_setting,
                R.id.drawer_term, R.id.drawer_inquiry, R.id.drawer_announce, R.id.drawer_sandbox_logout}) {
            buttons.append(" [").append(((TextView) drawer.findViewById(id)).getText()).append(']');
        }
        print("drawer menu:" + buttons);
        // Host.await holds the test until the footer is VISIBLE, and only then are the names of
        // the two recommended games read from their grid items.
        Host.await(() -> drawer.findViewById(R.id.navigation_footer).getVisibility() == View.VISIBLE);
        print("drawer recommends: " + ((TextView) drawer.findViewById(R.id.reccomend_game_1).findViewById(R.id.gridItemAppName)).getText()
                + ", " + ((TextView) drawer.findViewById(R.id.reccomend_game_2).findViewById(R.id.gridItemAppName)).getText());
    }

    /**
     * The Unity bridge: a Unity build (the glue turns non-native mode on before the SDK starts),
     * launched like asdk; then the game calls NativePlugin as Unity does.
     */
    @Test
    public void unity() throws Exception {
        // Non-native mode is switched on before DmmSdk.initialize, the same order the Unity glue
        // uses, so the SDK starts in that mode.
        DmmSdkSetting.enableIsNotUseNativeImplementation();
        DmmSdk.initialize(RuntimeEnvironment.getApplication());
        Screens screens = new Screens();
        launch(screens);
        // Makes the activity launch ended on, the UnityPlayerActivity, the current activity again
        // before any NativePlugin call.
        UnityPlayer.currentActivity = screens.top();
        NativePlugin plugin = new NativePlugin("SdkBridge");
        print("getLoginInfoAsJson: " + plugin.getLoginInfoAsJson());
        print("getSdkSettingsAsJson: " + plugin.getSdkSettingsAsJson());
        print("getSocialApiInfoAsJson: " + plugin.getSocialApiInfoAsJson());
        print("getCommunityInfoAsJson: " + plugin.getCommunityInfoAsJson());
        plugin.getRecommendedGames("games-1");
        // The answer to getRecommendedGames is matched by its argument: m[2] is the argument slot
        // of each recorded UnitySendMessage, and the test goes on once one contains the tag
        // games-1.
        Host.await(() -> UnityPlayer.messages().stream().anyMatch(m -> m[2].contains("games-1")));
        print("openWebView(4, null, settings-1); the player saves the settings page");
        plugin.openWebView(4, null, "settings-1");
        screens.runUntil(() -> screens.top() instanceof DmmWebViewActivity);
        WebView web = screens.top().findViewById(R.id.web_view);
        // The web view screen's last loaded URL and that URL's cookie go to Host.submitPage with
        // result=saved; the URL returned is fed to the WebViewClient as a navigation, after which
        // the test waits for the Unity screen to be on top again.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                Host.submitPage(url, CookieManager.getInstance().getCookie(url), "result=saved"));
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);
        print("screens reached: " + screens.shown);
    }

    /**
     * The Store SDK launcher DmmGamesStoreSdkMainActivity (sandbox, a new player), then a payment
     * the player confirms on its page.
     */
    @Test
    public void store() throws Exception {
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        print("Store SDK " + DmmGamesStoreSdk.getSdkVersion() + ", " + sdk.getDevelopmentMode() + ", app " + sdk.getSettings().getAppId());
        Screens screens = new Screens();
        Activity launcher = screens.launch(DmmGamesStoreSdkMainActivity.class);
        print("screen: splash, " + ((TextView) launcher.findViewById(R.id.splash_sdk_version)).getText());
        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        print("screen: sandbox login; the user signs in");
        // Appending the current time gives a login id the sandbox has not seen, so it makes a new
        // account for it; the sandbox keeps the first password given for each id.
        Activity login = screens.top();
        ((EditText) login.findViewById(R.id.loginId)).setText("store-player-" + System.currentTimeMillis());
        ((EditText) login.findViewById(R.id.loginPassword)).setText("password");
        login.findViewById(R.id.loginButton).performClick();
        screens.runUntil(() -> screens.top() instanceof DmmGamesWebViewActivity);
        // The profile page is confirmed with an empty form, where launch sends
        // result=start-player.
        confirmPage(screens.top(), "the user registers a profile");
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);
        print("screens reached: " + screens.shown + ", results: " + screens.results);
        print("launch result " + shadowOf(launcher).getResultCode() + "; user " + sdk.getDmmGamesId() + " is playing");

        // The payment is created first because openPaymentView takes its item, payment.get(),
        // whose payment id is also printed here.
        DmmGamesPaymentApi.Response payment = new DmmGamesPaymentApi.Request("gem-100", "ジェム100個", 100, 1).execute();
        print("payment " + payment.get().getPaymentId() + " created (HTTP " + payment.getHttpStatus() + ")");
        sdk.openPaymentView(screens.top(), 1, payment.get());
        screens.runUntil(() -> screens.top() instanceof DmmGamesWebViewActivity);
        confirmPage(screens.top(), "the player confirms the payment");
        screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);
        // Takes the last entry of screens.results as the payment page's result; when there are no
        // results, get(-1) throws IndexOutOfBoundsException.
        print("payment page result: " + screens.results.get(screens.results.size() - 1));
    }

    private static void confirmPage(Activity page, String what) throws Exception {
        // The WebView id comes from the store menu module's R class, while the title below is
        // looked up through com.galratix.asdk.R.
        WebView web = page.findViewById(com.galratix.games.android.menu.store.optional.R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        print("screen: " + ((TextView) page.findViewById(R.id.txt_title)).getText() + " " + url + "; " + what);
        String next = Host.submitPage(url, CookieManager.getInstance().getCookie(url), "");
        print("the page goes to " + next);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
    }

    private static void launch(Screens screens) throws Exception {
        // The listener is kept in a local so that the same instance can be passed to
        // unregisterTaskEventListener at the end; until then, every task event raised during the
        // launch is printed.
        TaskEventListener events = event -> print("task event " + event.getEventType() + " from screen class " + event.getClassType());
        DmmSdk.registerTaskEventListener(events);
        print("settings: " + DmmSdk.getSettings().getDevelopmentMode() + " mode, app " + DmmSdk.getSettings().getAppId());
        screens.launch(DmmMainActivity.class);

        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        print("screen: sandbox login; the user signs in as start-player");
        // Uses the same fresh-id scheme as store, with the start-player prefix.
        Activity login = screens.top();
        ((EditText) login.findViewById(R.id.loginId)).setText("start-player-" + System.currentTimeMillis());
        ((EditText) login.findViewById(R.id.loginPassword)).setText("password");
        login.findViewById(R.id.loginButton).performClick();

        // Stops on either screen: a DmmWebViewActivity page is answered first, while a run that
        // goes straight to the Unity screen skips the if block.
        screens.runUntil(() -> screens.top() instanceof DmmWebViewActivity || screens.top() instanceof UnityPlayerActivity);
        if (screens.top() instanceof DmmWebViewActivity) {
            WebView web = screens.top().findViewById(R.id.web_view);
            String url = shadowOf(web).getLastLoadedUrl();
            print("screen: " + screens.top().getTitle() + " " + url + "; the user registers a profile");
            String next = Host.submitPage(url, CookieManager.getInstance().getCookie(url), "result=start-player");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
            screens.runUntil(() -> screens.top() instanceof UnityPlayerActivity);
        }
        print("screens reached: " + screens.shown);
        print("results: " + screens.results);
        print("user " + DmmSdk.getSettings().getUserId() + " is playing: " + screens.top().getClass().getName());
        // Unregistering keeps this listener from printing events in the steps that follow in the
        // same test.
        DmmSdk.unregisterTaskEventListener(events);
    }
}
