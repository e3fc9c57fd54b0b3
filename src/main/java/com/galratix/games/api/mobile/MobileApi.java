/*
 * Sends one JSON command with string parameters to the mobile API endpoint on an executor the
 * caller supplies. It then hands the HTTP status and body to a factory that builds a typed
 * response. The endpoint is static state shared by every command and is read when each task runs,
 * not when it is submitted, so setEndpoint must have been called by then. Response keeps the
 * status and raw body and parses the body with Gson into the model class.
 */
package com.galratix.games.api.mobile;

import com.galratix.asdk.core.api.DmmHttpClient;
import com.galratix.asdk.core.api.DmmHttpRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.galratix.games.android.sdk.endpoint.ApiEndpoint;
import com.galratix.games.api.opensocial.oauth.DmmOpenSocialApiOAuthConsumer;
import com.galratix.games.http.DmmGamesHttp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * モバイルAPI: JSONのコマンドをPOSTします (OAuth 1.0a、コンシューマーのみの2-legged).
 */
public class MobileApi {

    /**
     * Volatile so that a value set on one thread is seen by the executor threads that read it.
     */
    private static volatile ApiEndpoint endpoint;

    public static void setEndpoint(ApiEndpoint apiEndpoint) {
        endpoint = apiEndpoint;
    }

    /**
     * A command's response: the HTTP status, the raw body and the parsed model (null when the
     * body is missing or unparseable).
     */
    public static class Response<M> {
        private final int httpStatus;
        private final String rawBody;
        private final M model;

        /**
         * Gson returns null for a null or empty body and throws JsonParseException for malformed
         * JSON. In both cases get() returns null while the status and raw body stay available.
         */
        Response(int httpStatus, String rawBody, Class<M> type) {
            this.httpStatus = httpStatus;
            this.rawBody = rawBody;
            M parsed;
            try {
                parsed = new Gson().fromJson(rawBody, type);
            } catch (JsonParseException e) {
                parsed = null;
            }
            this.model = parsed;
        }

        public M get() {
            return model;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public String getRawBody() {
            return rawBody;
        }
    }

    /**
     * Sends the command on the executor; an I/O failure makes the future's get() throw.
     */
    static <R> Future<R> execute(ExecutorService executor, final DmmOpenSocialApiOAuthConsumer consumer,
                                 final String command, final Map<String, String> params, final ResponseFactory<R> factory) {
        return executor.submit(new Callable<R>() {
            @Override
            public R call() throws Exception {
                // The posted body has the shape {"command":…, "params":{…}}; for User.Check the
                // params hold a single exploit_id entry.
                JsonObject body = new JsonObject();
                body.addProperty("command", command);
                body.add("params", new Gson().toJsonTree(params));
                DmmHttpRequest request = new DmmHttpRequest("POST", endpoint.getMobileApiEndpoint());
                request.setBody(body.toString(), "application/json; charset=UTF-8");
                request.setHeader("User-Agent", DmmGamesHttp.getUserAgent());
                IHttpResponse response = new DmmHttpClient(consumer).execute(request, null);
                // Every status reaches the factory, so a non-2xx reply still yields a response
                // object rather than an exception.
                return factory.create(response.getStatusCode(), response.getResponseBody());
            }
        });
    }

    interface ResponseFactory<R> {
        R create(int httpStatus, String rawBody);
    }
}
