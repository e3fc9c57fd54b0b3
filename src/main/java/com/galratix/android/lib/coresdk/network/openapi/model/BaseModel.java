/*
 * Response header inherited by every response model; since resultCode is an int, a missing
 * result_code fails parsing.
 */
package com.galratix.android.lib.coresdk.network.openapi.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

public class BaseModel {
    public Header header;

    public static class Header {
        @JsonColumn("result_code")
        public int resultCode;
        @JsonColumn("response_id")
        public String responseId;
    }
}
