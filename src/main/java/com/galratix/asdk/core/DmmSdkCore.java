/*
 * Keeps all SDK state in static fields that are set up in steps. initializeConsumer stores the
 * consumer key and secret. initializeEndpoints fetches the config and fills the endpoint, title
 * and maintenance objects and the adult and mente flags. initializeUser stores the user's OAuth
 * token and user ID. The config getters throw DmmSdkNotInitializedException while their field is
 * still null, so initializeEndpoints has to succeed before they are used. Both OAuth consumer
 * factories need initializeConsumer, and the request-API factory also needs a token from
 * initializeUser.
 */
package com.galratix.asdk.core;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmSdkInitializationException;
import com.galratix.asdk.api.DmmSdkNotInitializedException;
import com.galratix.asdk.core.api.request.DmmApiConfigGetRequest;
import com.galratix.asdk.core.api.request.DmmApiUserCheckRequest;
import com.galratix.asdk.core.api.response.DmmApiConfigGetResponse;
import com.galratix.asdk.core.api.response.DmmApiUserCheckResponse;

import java.io.IOException;
import java.util.Date;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

public final class DmmSdkCore {

    private static PortalAppEndpointConfig PORTAL_APP_ENDPOINTS;

    /**
     * Becomes true only when initializeUser gets a successful response, and only clearInitialized
     * sets it back to false.
     */
    private static Boolean INITIALIZED = false;
    private static ConsumerInfo CONSUMER_INFO;
    private static MaintenanceConfig MAINTENANCE_CONFIG;
    private static WebViewEndpointConfig WEB_VIEW_ENDPOINTS;
    private static WebViewTitleConfig WEB_VIEW_TITLE;
    private static SocialApiEndpointConfig SOCIAL_API_ENDPOINTS;
    private static ConsumerToken CONSUMER_TOKEN;

    /**
     * Created once when the class loads and never replaced, so a reference taken from getSettings
     * still shows later updates from initializeEndpoints and initializeUser.
     */
    private static CoreSetting SETTINGS = new CoreSetting();

    private DmmSdkCore() {
        super();
    }

    public static void initializeConsumer(String consumerKey, String consumerSecret) {
        CONSUMER_INFO = new ConsumerInfo(consumerKey, consumerSecret);
    }

    /**
     * @throws IOException If you have network error.
     */
    public static void initializeEndpoints() throws IOException {

        // The IOException is thrown before any field is assigned, so a network failure leaves the
        // earlier endpoints and flags in place.
        final DmmApiConfigGetResponse response = new DmmApiConfigGetRequest(DmmApi.getBatchApi()).execute(null);

        // An unsuccessful response throws before anything is stored, so after a failed first
        // attempt the getters below keep throwing DmmSdkNotInitializedException.
        if (!response.isSuccess()) {
            throw new DmmSdkInitializationException(response.getErrorMessage());
        }

        // set isAdult and isMente
        SETTINGS.setAdult(response.isAdult());
        SETTINGS.setMente(response.isMente());

        // Each getter checks only its own field, so if the response gives null for one of these
        // objects, that getter alone still reports not initialized.
        WEB_VIEW_ENDPOINTS = response.getWebViewEndpoints();
        WEB_VIEW_TITLE = response.getWebViewTitle();
        SOCIAL_API_ENDPOINTS = response.getSocialApiEndpoints();
        PORTAL_APP_ENDPOINTS = response.getPortalAppEndpoints();
        MAINTENANCE_CONFIG = response.getMaintenanceConfig();
    }

    public static SocialApiEndpointConfig getSocialApiEndpoints() {
        if (SOCIAL_API_ENDPOINTS == null) {
            throw new DmmSdkNotInitializedException();
        } else {
            return SOCIAL_API_ENDPOINTS;
        }
    }

    public static WebViewEndpointConfig getWebViewEndpoints() {
        if (WEB_VIEW_ENDPOINTS == null) {
            throw new DmmSdkNotInitializedException();
        } else {
            return WEB_VIEW_ENDPOINTS;
        }
    }

    public static WebViewTitleConfig getWebViewTitleConfig() {
        if (WEB_VIEW_TITLE == null) {
            throw new DmmSdkNotInitializedException();
        } else {
            return WEB_VIEW_TITLE;
        }
    }

    public static CoreSetting getSettings() {
        return SETTINGS;
    }

    /**
     * @throws IOException If you have network error.
     */
    public static DmmApiUserCheckResponse initializeUser(String exploitId) throws IOException {
        final DmmApiUserCheckRequest request = new DmmApiUserCheckRequest(DmmApi.getBatchApi());
        request.setExploitId(exploitId);

        final DmmApiUserCheckResponse response = request.execute(null);

        // On failure nothing is stored and INITIALIZED keeps its value; the response is returned
        // either way, so the caller can read isSuccess and the error message.
        if (response.isSuccess()) {

            // set CONSUMER_TOKEN
            CONSUMER_TOKEN = new ConsumerToken(response.getToken(), response.getTokenSecret());

            // set userId
            SETTINGS.setUserId(response.getUserId());
            SETTINGS.setSt(response.getSt());
            // The timestamp comes from the device clock when the response is handled, not from the
            // server.
            SETTINGS.setStUpdateTime(new Date());

            INITIALIZED = true;
        }

        return response;
    }

    public static OAuthConsumer newDefaultConsumer() {
        if (CONSUMER_INFO == null) {
            throw new DmmSdkNotInitializedException();
        } else {
            final OAuthConsumer consumer =
                    new DefaultOAuthConsumer(CONSUMER_INFO.getConsumerKey(), CONSUMER_INFO.getConsumerSecret());
            // Each call builds a new consumer that holds only the key and secret, with no token;
            // both factories set the same DmmSigningStrategy.
            consumer.setSigningStrategy(new DmmSigningStrategy());
            return consumer;
        }
    }

    public static OAuthConsumer newDefaultConsumerForRequestApi() {
        if (CONSUMER_INFO == null) {
            throw new DmmSdkNotInitializedException();
        } else {
            final OAuthConsumer consumer =
                    new DefaultOAuthConsumer(CONSUMER_INFO.getConsumerKey(), CONSUMER_INFO.getConsumerSecret());
            // Needs a successful initializeUser first. CONSUMER_TOKEN is read without a null
            // check, so before that call, or after clearConsumerToken or clearAll, this throws
            // NullPointerException rather than DmmSdkNotInitializedException.
            consumer.setTokenWithSecret(CONSUMER_TOKEN.getToken(), CONSUMER_TOKEN.getTokenSecret());

            HttpParameters httpParameters = new HttpParameters();
            // xoauth_requestor_id adds the stored user ID as an extra signed OAuth parameter, so
            // the request is made for that user.
            httpParameters.put("xoauth_requestor_id", SETTINGS.getUserId());

            consumer.setAdditionalParameters(httpParameters);
            consumer.setSigningStrategy(new DmmSigningStrategy());
            return consumer;
        }
    }

    /**
     * Has the same precondition as newDefaultConsumerForRequestApi: initializeUser must have
     * stored a token.
     */
    public static String getToken() {
        return CONSUMER_TOKEN.getToken();
    }

    public static String getTokenSecret() {
        return CONSUMER_TOKEN.getTokenSecret();
    }

    public static Boolean isInitialized() {
        return INITIALIZED;
    }

    public static void clearInitialized() {
        INITIALIZED = false;
    }

    public static PortalAppEndpointConfig getPortalAppEndpoints() {
        if (PORTAL_APP_ENDPOINTS == null) {
            throw new DmmSdkNotInitializedException();
        }
        return PORTAL_APP_ENDPOINTS;
    }

    public static void clearConsumerToken() {
        CONSUMER_TOKEN = null;
    }

    /**
     * Removes only the token and the consumer key and secret; the endpoint configs, the settings
     * and the INITIALIZED flag stay as they are.
     */
    public static void clearAll() {
        CONSUMER_TOKEN = null;
        CONSUMER_INFO = null;
    }

    public static MaintenanceConfig getMaintenanceConfig() {
        if (MAINTENANCE_CONFIG == null) {
            throw new DmmSdkNotInitializedException();
        }
        return MAINTENANCE_CONFIG;
    }

    /**
     * The key and secret pair from initializeConsumer, which both consumer factories read.
     */
    private static class ConsumerInfo {
        private String consumerKey;
        private String consumerSecret;

        ConsumerInfo(String consumerKey, String consumerSecret) {
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
        }

        public String getConsumerKey() {
            return consumerKey;
        }

        public String getConsumerSecret() {
            return consumerSecret;
        }
    }

    /**
     * The OAuth token and secret taken from a successful user check response.
     */
    private static class ConsumerToken {
        private String token;
        private String tokenSecret;

        ConsumerToken(String token, String tokenSecret) {
            this.token = token;
            this.tokenSecret = tokenSecret;
        }

        public String getToken() {
            return token;
        }

        public String getTokenSecret() {
            return tokenSecret;
        }
    }
}
