/*
 * Minimal HttpURLConnection helper that sends a GET, or a POST when a body is given. It adds the
 * shared User-Agent when one is set and returns the status with the whole body decoded as UTF-8.
 * The User-Agent is a volatile static that is read at each request.
 */
package com.galratix.games.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * SDKの通信: すべてのリクエストにSDKのUser-Agentを付けます.
 */
public final class DmmGamesHttp {

    /**
     * Thirty seconds in milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 30 * 1000;

    private static volatile String userAgent;

    private DmmGamesHttp() {
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * @param body POSTする本文 (null: GET)
     * @return {HTTPステータス, 本文}
     */
    public static Object[] request(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream so that their body is still
            // returned. That stream can be null, which leaves the body empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            // Index 0 is an Integer status and index 1 the body String, so readers must cast each
            // element.
            return new Object[] {status, text.toString("UTF-8")};
        } finally {
            connection.disconnect();
        }
    }
}
