/*
 * Holds the API addresses for one session. The mobile API address is fixed when the object is
 * made. The social REST and makeRequest addresses stay null until createSocialApiEndpoint is
 * called with the social API part of the Config.Get result.
 */
package com.galratix.games.android.sdk.endpoint;

import com.galratix.asdk.core.SocialApiEndpointConfig;

/**
 * SDKの通信先: モバイルAPI (Config.Get / User.Check) と、Config.Get が返すソーシャルAPI.
 */
public class ApiEndpoint {

    private final String mobileApiEndpoint;
    /**
     * Null until createSocialApiEndpoint runs; a later call replaces both values.
     */
    private String socialApiEndpoint;
    private String makeRequestApiEndpoint;

    ApiEndpoint(String mobileApiEndpoint) {
        this.mobileApiEndpoint = mobileApiEndpoint;
    }

    /**
     * Config.Get のソーシャルAPIから OpenSocial REST と makeRequest のURLを作ります.
     */
    public void createSocialApiEndpoint(SocialApiEndpointConfig socialApi) {
        // Scheme and host are joined with "://". The REST address appends the configured path,
        // while makeRequest always uses the fixed gadgets path on the same host.
        String base = socialApi.getScheme() + "://" + socialApi.getHost();
        socialApiEndpoint = base + socialApi.getEndpoint();
        makeRequestApiEndpoint = base + "/gadgets/makeRequest";
    }

    public String getMobileApiEndpoint() {
        return mobileApiEndpoint;
    }

    public String getSocialApiEndpoint() {
        return socialApiEndpoint;
    }

    public String getMakeRequestApiEndpoint() {
        return makeRequestApiEndpoint;
    }
}
