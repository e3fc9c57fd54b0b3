/*
 * Sends a one-off page-view log as an HTTP GET that carries the current user id and app id.
 * sendLog hands off to sendPvAsync, which moves to the main thread and starts an AsyncTask whose
 * background thread runs sendPv. Every failure on that path is swallowed, so callers get neither a
 * result nor an error.
 */
package com.galratix.asdk.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.galratix.asdk.core.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DmmPvLogger {

    /**
     * String.format fills the two %s slots in order, first with the URL-encoded user id and then
     * with the URL-encoded app id.
     */
    private static final String URL_FORMAT = "https://log.example/freegame_app_access.php?user_id=%s&app_id=%s&device=android_app";
    private static DmmPvLogger instance;

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static DmmPvLogger getInstance() {
        if(instance == null) {
            instance = new DmmPvLogger();
        }
        return instance;
    }

    public void sendLog(){
        sendPvAsync();
    }

    /**
     * Runs on the AsyncTask's background thread. It returns without any network call when either
     * id is null or empty.
     */
    private void sendPv()  {
        Log.d("com.galratix.asdk.api", "DmmPvLogger#Log send");
        String appId = DmmSdk.getSettings().getAppId();
        String userId = DmmSdk.getSettings().getUserId();
        if(appId == null || appId.isEmpty() || userId == null || userId.isEmpty()){
            return;
        }

        // Encoding stops ids that contain characters such as '&' or spaces from breaking the query
        // string.
        String encodedUserId = URLEncoder.encode(userId);
        String encodedAppId = URLEncoder.encode(appId);
        String urlStr = String.format(URL_FORMAT, encodedUserId, encodedAppId);

        HttpURLConnection con = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            // getResponseCode performs the request; a non-200 status is ignored, the same as an
            // IOException.
            int statusCode = con.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                DmmSdk.getDefaultHttpClient();
            }
        } catch (IOException e) {
            //noop
        }finally {
            // con stays null if building the URL or opening the connection threw, so it is checked
            // before disconnecting.
            if(con != null) {
                con.disconnect();
            }
        }
    }

    protected void sendPvAsync() {
        // Posting to the main looper means the AsyncTask is created and executed from the main
        // thread, whichever thread called sendLog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            sendPv();
                        } catch (Exception e) {
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

}
