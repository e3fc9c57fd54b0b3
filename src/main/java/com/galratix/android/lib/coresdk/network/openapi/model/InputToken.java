/*
 * Token request input that toJsonString writes under JSON names, renaming the snake_case keys
 * through JsonColumn; null fields are omitted because none carries JsonNull, so only the fields a
 * caller sets appear in the output.
 */
package com.galratix.android.lib.coresdk.network.openapi.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

public class InputToken {
    @JsonColumn("grant_type")
    public String grantType;
    public String email;
    public String password;
    public String code;
    @JsonColumn("redirect_uri")
    public String redirectUri;
    @JsonColumn("refresh_token")
    public String refreshToken;
    @JsonColumn("access_token")
    public String accessToken;
    @JsonColumn("user_id")
    public String userId;
    @JsonColumn("one_time_code")
    public String oneTimeCode;
    @JsonColumn("login_id")
    public String loginId;
    public String scope;
}
