/*
 * Token claims read by field name, with user_id renamed through JsonColumn; exp and iat are
 * primitive, so absent values fail parsing.
 */
package com.galratix.android.lib.coresdk.network.openapi.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

public class IdToken {
    public String iss;
    @JsonColumn("user_id")
    public String userId;
    public String aud;
    public String nonce;
    public long exp;
    public long iat;
}
