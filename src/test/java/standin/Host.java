package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the host (Android, the user, the stand-in's pages) does in tests and in the start. */
public final class Host {
    private Host() {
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
