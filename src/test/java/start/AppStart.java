package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.TaskEventListener;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.core.anystore.ui.DmmMainActivity;
import com.galratix.asdk.core.sandbox.DmmSandboxLoginActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.Screens;

/**
 * The start: Android (Robolectric) starts the app (its Application, then a launcher) against the
 * stand-in; this class does only the host's part (the user's input, what the web pages do) and
 * prints what the program shows and does. Run one launcher: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(String line) {
        System.out.println("[start] " + line);
    }

    /** The asdk launcher DmmMainActivity, sandbox mode, a new player. */
    @Test
    public void asdk() throws Exception {
        TaskEventListener events = event -> print("task event " + event.getEventType() + " from screen class " + event.getClassType());
        DmmSdk.registerTaskEventListener(events);
        print("settings: " + DmmSdk.getSettings().getDevelopmentMode() + " mode, app " + DmmSdk.getSettings().getAppId());
        Screens screens = new Screens();
        screens.launch(DmmMainActivity.class);

        screens.runUntil(() -> screens.top() instanceof DmmSandboxLoginActivity);
        print("screen: sandbox login; the user signs in as start-player");
        Activity login = screens.top();
        ((EditText) login.findViewById(R.id.loginId)).setText("start-player-" + System.currentTimeMillis());
        ((EditText) login.findViewById(R.id.loginPassword)).setText("password");
        login.findViewById(R.id.loginButton).performClick();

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
        DmmSdk.unregisterTaskEventListener(events);
    }
}
