/*
 * Calls the Config.Get mobile API method. Request keeps the OAuth consumer; execute hands the
 * method name, an empty parameter map and a Response factory to MobileApi.execute, which returns a
 * Future on the given executor. Response turns the HTTP status and the raw body into a ConfigGet
 * model.
 */
package com.galratix.games.api.mobile;

import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.api.opensocial.oauth.DmmOpenSocialApiOAuthConsumer;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Config.Get: アプリの設定 (サイト、WebページのURLとタイトル、ソーシャルAPI).
 */
public class ConfigGetApi extends MobileApi {

    public static class Request {
        private final DmmOpenSocialApiOAuthConsumer consumer;

        public Request(DmmOpenSocialApiOAuthConsumer consumer) {
            this.consumer = consumer;
        }

        public Future<Response> execute(ExecutorService executor) {
            // Config.Get takes no parameters, so a new empty map is passed on each call.
            return MobileApi.execute(executor, consumer, "Config.Get", new HashMap<String, String>(), Response::new);
        }
    }

    public static class Response extends MobileApi.Response<ConfigGet> {
        /**
         * Only MobileApi's execution builds responses, through the Response::new reference passed
         * above.
         */
        Response(int httpStatus, String rawBody) {
            super(httpStatus, rawBody, ConfigGet.class);
        }
    }
}
