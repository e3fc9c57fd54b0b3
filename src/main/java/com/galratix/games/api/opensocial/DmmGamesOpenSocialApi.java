/*
 * Process-wide settings for OpenSocial REST calls: the default consumer used for them and the base
 * endpoint. Subclasses such as DmmGamesPaymentApi read both through the static getters, so both
 * must be set before a request runs. The fields are volatile so that the values are visible across
 * threads.
 */
package com.galratix.games.api.opensocial;

import com.galratix.games.api.opensocial.oauth.DmmOpenSocialApiOAuthConsumer;

/**
 * OpenSocial REST API の共通設定: ログインしたユーザーのコンシューマー (3-legged) と通信先.
 */
public class DmmGamesOpenSocialApi {

    private static volatile DmmOpenSocialApiOAuthConsumer defaultConsumer;
    private static volatile String endpoint;

    public static void setDefaultConsumer(DmmOpenSocialApiOAuthConsumer consumer) {
        defaultConsumer = consumer;
    }

    public static DmmOpenSocialApiOAuthConsumer getDefaultConsumer() {
        return defaultConsumer;
    }

    /**
     * @param socialApiEndpoint OpenSocial REST のURL (例: https://…/social/rest)
     */
    public static void setEndpoint(String socialApiEndpoint) {
        endpoint = socialApiEndpoint;
    }

    public static String getEndpoint() {
        return endpoint;
    }
}
