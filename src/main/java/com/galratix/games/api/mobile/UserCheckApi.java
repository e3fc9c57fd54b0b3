/*
 * Builds the User.Check command with the user's unique id as its only parameter and runs it
 * through MobileApi.execute, producing a response whose model is parsed as UserCheck.
 * Response::new fits the factory because the nested constructor takes exactly the status and raw
 * body and fixes the model class itself.
 */
package com.galratix.games.api.mobile;

import com.galratix.games.api.mobile.model.UserCheck;
import com.galratix.games.api.opensocial.oauth.DmmOpenSocialApiOAuthConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * User.Check: ログインしたユーザー (exploit_id) のユーザーIDとトークン.
 */
public class UserCheckApi extends MobileApi {

    public static class Request {
        private final DmmOpenSocialApiOAuthConsumer consumer;
        private final String uniqueId;

        public Request(DmmOpenSocialApiOAuthConsumer consumer, String uniqueId) {
            this.consumer = consumer;
            this.uniqueId = uniqueId;
        }

        public Future<Response> execute(ExecutorService executor) {
            Map<String, String> params = new HashMap<>();
            params.put("exploit_id", uniqueId);
            return MobileApi.execute(executor, consumer, "User.Check", params, Response::new);
        }
    }

    public static class Response extends MobileApi.Response<UserCheck> {
        Response(int httpStatus, String rawBody) {
            super(httpStatus, rawBody, UserCheck.class);
        }
    }
}
