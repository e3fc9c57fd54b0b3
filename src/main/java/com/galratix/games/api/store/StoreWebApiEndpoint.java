/*
 * Process-wide choice of the store web API base URL among production, staging and development. It
 * starts at PRODUCTION, and setEndpoint changes it for all later readers. The field is volatile so
 * that the change is seen across threads.
 */
package com.galratix.games.api.store;

/**
 * ストアのWeb APIの通信先.
 */
public final class StoreWebApiEndpoint {

    public enum Endpoint {
        PRODUCTION("https://api.store.example"),
        STAGING("https://stg-api.store.example"),
        DEVELOP("https://dev-api.store.example");

        private final String baseUrl;

        Endpoint(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }
    }

    private static volatile Endpoint endpoint = Endpoint.PRODUCTION;

    private StoreWebApiEndpoint() {
    }

    public static void setEndpoint(Endpoint storeEndpoint) {
        endpoint = storeEndpoint;
    }

    public static Endpoint getEndpoint() {
        return endpoint;
    }
}
