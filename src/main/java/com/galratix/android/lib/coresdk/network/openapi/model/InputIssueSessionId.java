/*
 * Request input written with userId under user_id; a null userId is left out.
 */
package com.galratix.android.lib.coresdk.network.openapi.model;

import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;

public class InputIssueSessionId {
    @JsonColumn("user_id")
    public String userId;
}
