package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.galratix.android.lib.auth.Auth;
import com.galratix.android.lib.auth.Urls;
import com.galratix.android.lib.auth.listener.SessionEventListener;
import com.galratix.android.lib.auth.listener.TokenEventListener;
import com.galratix.android.lib.auth.util.HttpError;
import com.galratix.android.lib.coresdk.network.openapi.model.IssueSessionId;
import com.galratix.asdk.core.anystore.auth.AuthAgent;
import com.galratix.asdk.core.anystore.auth.GamesAuthAgent;
import com.galratix.asdk.core.anystore.download.DownloadClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the host (Android, the user, the stand-in's pages) does in tests and in the start. */
public final class Host {
    private Host() {
    }

    /**
     * A new process: the SDK's singletons that keep the application's Context forget it (each test
     * has its own application, where a device has one per process).
     */
    public static void newProcess() {
        Object[][] singletons = {{AuthAgent.class, "sInstance"}, {GamesAuthAgent.class, "sInstance"},
                {DownloadClient.class, "INSTANCE"}};
        try {
            for (Object[] singleton : singletons) {
                java.lang.reflect.Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (network work runs on other threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the portal's authorize page; returns where it redirects (null: no redirect). */
    public static String signIn(String loginUrl, String loginId, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("login_id=" + URLEncoder.encode(loginId, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
    }

    /** Logs in through the portal (auth library); returns {unique id, secure id}. */
    public static String[] portalLogin(Context context, String loginId) throws Exception {
        String redirect = signIn(Urls.getDefaultLoginUrl(context, true), loginId, "pass-" + loginId);
        final List<String> done = new ArrayList<>();
        TokenEventListener tokens = new TokenEventListener() {
            @Override public void onStartPublishToken() { }
            @Override public void onCompleteLogin() { done.add("login"); }
            @Override public void onFailedLogin(HttpError error) { done.add("failed"); }
            @Override public void onCancelLogin() { done.add("cancel"); }
        };
        Auth.tokenPublish(context, tokens, Uri.parse(redirect).getQueryParameter("code"));
        await(() -> !done.isEmpty());
        final IssueSessionId[] session = new IssueSessionId[1];
        Auth.sessionPublish(context, new SessionEventListener() {
            @Override public void onStartSession() { }
            @Override public void onCompleteSession(IssueSessionId issued) { session[0] = issued; }
            @Override public void onFailedSession(HttpError error) { }
            @Override public void onCancelSessions() { }
        });
        await(() -> session[0] != null);
        return new String[] {session[0].body.uniqueId, session[0].body.secureId};
    }

    /**
     * What a user does on one of the SDK's web pages: submits its form with the cookies the web
     * view holds. Returns where the page goes next (its completion URL), or null.
     */
    public static String submitPage(String pageUrl, String cookies, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
    }

    /** Calls one of the stand-in's own routes (https://standin.example/...). */
    public static String standIn(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://standin.example" + pathAndQuery).openConnection();
        connection.getResponseCode();
        InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** The requests the stand-in received for a path (prefix), oldest first. */
    public static JSONArray requests(String pathPrefix) throws Exception {
        JSONArray all = new JSONArray(standIn("/requests"));
        JSONArray matching = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject request = all.getJSONObject(i);
            if (request.getString("path").startsWith(pathPrefix)) {
                matching.put(request);
            }
        }
        return matching;
    }
}
