/*
 * OAuth consumer whose signing strategy is replaced by DmmSigningStrategy at construction. It
 * counts as three-legged only when both a token and a secret are set. The three-argument setter
 * also adds the user id as the xoauth_requestor_id parameter.
 */
package com.galratix.games.api.opensocial.oauth;

import com.galratix.asdk.core.DmmSigningStrategy;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

/**
 * OpenSocial / モバイルAPIのOAuthコンシューマー (HMAC-SHA1). トークンを設定すると3-leggedになり、
 * ユーザーIDを xoauth_requestor_id として署名に加えます.
 */
public class DmmOpenSocialApiOAuthConsumer extends DefaultOAuthConsumer implements Cloneable {

    private static final long serialVersionUID = 1L;

    public DmmOpenSocialApiOAuthConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
        setSigningStrategy(new DmmSigningStrategy());
    }

    @Override
    public DmmOpenSocialApiOAuthConsumer clone() {
        // The copy is built through the constructor, so it carries the key, the secret and, when a
        // token is set, the token with its secret, and it gets its own signing strategy.
        DmmOpenSocialApiOAuthConsumer copy = new DmmOpenSocialApiOAuthConsumer(getConsumerKey(), getConsumerSecret());
        if (getToken() != null) {
            copy.setTokenWithSecret(getToken(), getTokenSecret());
        }
        return copy;
    }

    public boolean is3LeggedConsumer() {
        return getToken() != null && getTokenSecret() != null;
    }

    /**
     * @param requestorId ユーザーID (xoauth_requestor_id)
     */
    public void setTokenWithSecret(String token, String tokenSecret, String requestorId) {
        setTokenWithSecret(token, tokenSecret);
        HttpParameters parameters = new HttpParameters();
        // This replaces the additional parameters with a set holding only this entry.
        parameters.put("xoauth_requestor_id", requestorId);
        setAdditionalParameters(parameters);
    }
}
