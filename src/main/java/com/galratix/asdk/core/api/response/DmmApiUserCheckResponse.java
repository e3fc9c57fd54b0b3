/*
 * Reads the four strings of a User.Check result into fields: the user id, the OAuth token and its
 * secret, and st.
 */
package com.galratix.asdk.core.api.response;

import com.galratix.asdk.core.api.request.DmmApiUserCheckRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * User.Check のレスポンス。result は {"user_id","oauth_token","oauth_token_secret","st"}。
 */
public class DmmApiUserCheckResponse extends DmmApiResponse<DmmApiUserCheckRequest> {

    /**
     * These fields have no initializers because loadResult fills them during the super
     * constructor; each stays null if its key is missing or JSON null.
     */
    private String userId;
    private String token;
    private String tokenSecret;
    private String st;

    public DmmApiUserCheckResponse(DmmApiUserCheckRequest request, IHttpResponse response) throws IOException {
        super(request, response);
    }

    @Override
    protected void loadResult(JsonObject result) {
        userId = text(result, "user_id");
        token = text(result, "oauth_token");
        tokenSecret = text(result, "oauth_token_secret");
        st = text(result, "st");
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getSt() {
        return st;
    }
}
