/*
 * Maps each development mode to its mobile API address. newInstance makes a new ApiEndpoint each
 * time, so social addresses set on one object never carry over to another.
 */
package com.galratix.games.android.sdk.endpoint;

/**
 * 開発モードごとのモバイルAPIの通信先.
 */
public enum ApiEndpointRegistry {
    SANDBOX("http://sandbox.portal-one.example/sp/api/android/"),
    PRODUCTION("https://www.portal-two.example/service/freegame/-/app/=/env=develop/");

    private final String mobileApiEndpoint;

    ApiEndpointRegistry(String mobileApiEndpoint) {
        this.mobileApiEndpoint = mobileApiEndpoint;
    }

    public ApiEndpoint newInstance() {
        return new ApiEndpoint(mobileApiEndpoint);
    }
}
