/*
 * Read-only holder for the social API connection target, which Gson fills from the social_api
 * object of a Config.Get result.
 */
package com.galratix.asdk.core;

/**
 * Config.Get のソーシャルAPI (OpenSocial / makeRequest) の接続先。
 */
public class SocialApiEndpointConfig {

    private String scheme;
    private String host;
    private String endpoint;

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
