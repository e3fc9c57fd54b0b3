/*
 * Error response holding the inherited header plus a body; absent keys leave null, but a present
 * validation_errors must be a JSON object.
 */
package com.galratix.android.lib.coresdk.network.openapi.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

import java.util.Map;

public class ErrorModel extends BaseModel {
    public Body body;

    public static class Body {
        public String code;
        public String reason;
        @JsonColumn("validation_errors")
        public Map<String, String> validationErrors;
    }
}
