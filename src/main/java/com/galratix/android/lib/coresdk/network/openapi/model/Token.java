/*
 * Token response holding the inherited header plus a body of token fields; expiresIn is a boxed
 * Integer, so a missing expires_in yields null rather than failing as an int field would.
 */
package com.galratix.android.lib.coresdk.network.openapi.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

public class Token extends BaseModel {
    public Body body;

    public static class Body {
        @JsonColumn("token_type")
        public String tokenType;
        @JsonColumn("expires_in")
        public Integer expiresIn;
        @JsonColumn("access_token")
        public String accessToken;
        public String scope;
        @JsonColumn("refresh_token")
        public String refreshToken;
        @JsonColumn("id_token")
        public String idToken;
    }
}
