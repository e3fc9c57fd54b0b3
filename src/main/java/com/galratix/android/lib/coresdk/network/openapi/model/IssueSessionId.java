/*
 * Session-id response holding the inherited header plus a body with secure_id and unique_id
 * strings, each null when its key is absent.
 */
package com.galratix.android.lib.coresdk.network.openapi.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

public class IssueSessionId extends BaseModel {
    public Body body;

    public static class Body {
        @JsonColumn("secure_id")
        public String secureId;
        @JsonColumn("unique_id")
        public String uniqueId;
    }
}
