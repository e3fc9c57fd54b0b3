/*
 * Builds usage log entries as ordered maps and posts them as JSON to a fixed URL on one background
 * thread. sendInitLog stores the app and SDK details in the shared CONTEXT and sends them as an
 * init entry. Each later error entry starts from a copy of that context, so an error sent before
 * any init carries only its own fields. Send failures, including a rejected submission, are only
 * written to the debug log.
 */
package com.galratix.games.log.usage;

import com.galratix.games.http.DmmGamesHttp;
import com.galratix.games.log.Log;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDKの利用ログ (初期化とエラー). 送信は別スレッドで行い、失敗しても何もしません.
 */
public final class UsageLogSender {

    static final String URL = "https://log.example/sdk/usage";

    /** SDKの種類 */
    public enum Type {
        NATIVE
    }

    /**
     * A single daemon thread sends entries one at a time in submission order and does not keep the
     * process alive.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "UsageLogSender");
        thread.setDaemon(true);
        return thread;
    });
    /** the context of the init log, sent again with each error */
    private static final Map<String, Object> CONTEXT = new LinkedHashMap<>();

    private UsageLogSender() {
    }

    public static void sendInitLog(String userIdForLog, String appId, String sdkVersion, String sdkType,
                                   boolean isSandbox, String environmentName) {
        Map<String, Object> log = new LinkedHashMap<>();
        // Writing and copying under the same lock means an entry never sees a half-updated
        // context.
        synchronized (CONTEXT) {
            CONTEXT.put("user_id", userIdForLog);
            CONTEXT.put("app_id", appId);
            CONTEXT.put("sdk_version", sdkVersion);
            CONTEXT.put("sdk_type", sdkType);
            CONTEXT.put("sandbox", isSandbox);
            CONTEXT.put("environment", environmentName);
            CONTEXT.put("os", "android");
            log.putAll(CONTEXT);
        }
        log.put("type", "init");
        send(log);
    }

    public static void sendError(ErrorKind kind, int errorCode) {
        // Null cannot be an int, so this call resolves to the private Integer overload.
        sendError(kind, errorCode, null, null);
    }

    public static void sendError(ErrorKind kind, int errorCode, int httpStatus, String rawBody) {
        // The cast selects the private Integer overload; with a plain int, this call would resolve
        // to itself and recurse.
        sendError(kind, errorCode, (Integer) httpStatus, rawBody);
    }

    private static void sendError(ErrorKind kind, int errorCode, Integer httpStatus, String rawBody) {
        Map<String, Object> log = new LinkedHashMap<>();
        synchronized (CONTEXT) {
            log.putAll(CONTEXT);
        }
        log.put("type", "error");
        log.put("kind", kind.name());
        log.put("code", errorCode);
        log.put("http_status", httpStatus);
        log.put("body", rawBody);
        send(log);
    }

    private static void send(final Map<String, Object> log) {
        try {
            SENDER.execute(() -> {
                try {
                    DmmGamesHttp.request(URL, "application/json; charset=UTF-8", new Gson().toJson(log));
                } catch (Throwable e) {
                    Log.debug().println("usage log not sent: " + e);
                }
            });
        } catch (Throwable e) {
            Log.debug().println("usage log not sent: " + e);
        }
    }
}
