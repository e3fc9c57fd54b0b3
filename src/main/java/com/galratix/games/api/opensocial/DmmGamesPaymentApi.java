/*
 * Creates one payment for a single item by posting it, on the calling thread, to the payment path
 * under the shared endpoint, through a client built around the shared default consumer. It returns
 * the status together with the created payment. The body is parsed only for 2xx statuses, and the
 * payment is read from the entry field of the reply.
 */
package com.galratix.games.api.opensocial;

import com.galratix.asdk.core.api.DmmHttpClient;
import com.galratix.asdk.core.api.DmmHttpRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.galratix.games.http.DmmGamesHttp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * 決済の作成 (OpenSocial: POST {endpoint}/payment/@me/@self/@app). 作成した決済の確認ページ
 * (transactionUrl) は DmmGamesStoreSdk.openPaymentView で開きます.
 */
public class DmmGamesPaymentApi extends DmmGamesOpenSocialApi {

    public static class Request {
        private final JsonObject item = new JsonObject();

        public Request(String itemId, String itemName, int unitPrice, int quantity) {
            item.addProperty("itemId", itemId);
            item.addProperty("itemName", itemName);
            item.addProperty("unitPrice", unitPrice);
            item.addProperty("quantity", quantity);
        }

        /**
         * ログインしたユーザーとして決済を作成します (ワーカースレッドで呼び出してください).
         */
        public Response execute() throws IOException {
            JsonObject body = new JsonObject();
            // The one item is wrapped in an array:
            // {"paymentItems":[{"itemId":…,"itemName":…,"unitPrice":…,"quantity":…}]}.
            body.add("paymentItems", new Gson().toJsonTree(new JsonObject[] {item}));
            // getEndpoint and getDefaultConsumer are the static values inherited from
            // DmmGamesOpenSocialApi, so both must be set before execute is called.
            DmmHttpRequest request = new DmmHttpRequest("POST", getEndpoint() + "/payment/@me/@self/@app");
            request.setBody(body.toString(), "application/json; charset=UTF-8");
            request.setHeader("User-Agent", DmmGamesHttp.getUserAgent());
            IHttpResponse response = new DmmHttpClient(getDefaultConsumer()).execute(request, null);
            return new Response(response.getStatusCode(), response.getResponseBody());
        }
    }

    public static class Response {
        private final int httpStatus;
        private final Model model;

        Response(int httpStatus, String body) {
            this.httpStatus = httpStatus;
            // Integer division picks the status class. 201 / 100 == 2, so the body is parsed,
            // while 404 / 100 == 4 leaves the model null without reading the body.
            Wrapper wrapper = httpStatus / 100 == 2 ? new Gson().fromJson(body, Wrapper.class) : null;
            this.model = wrapper == null ? null : wrapper.entry;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        /**
         * @return 作成した決済 (失敗時null)
         */
        public Model get() {
            return model;
        }

        private static class Wrapper {
            /**
             * Matches the JSON key entry; it stays null when the reply lacks it.
             */
            Model entry;
        }

        public static class Model {
            private String paymentId;
            private String transactionUrl;

            public String getPaymentId() {
                return paymentId;
            }

            public String getTransactionUrl() {
                return transactionUrl;
            }
        }
    }
}
