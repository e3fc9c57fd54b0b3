/*
 * Keeps the st string of a User.St result; getSt returns null if the key was missing or null, or
 * if no result object arrived.
 */
package com.galratix.asdk.core.api.response;

import com.galratix.asdk.core.api.request.DmmApiUserStRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * User.St のレスポンス。result は {"st"}。
 */
public class DmmApiUserStResponse extends DmmApiResponse<DmmApiUserStRequest> {

    /**
     * Has no initializer, since it is set during the super constructor.
     */
    private String st;

    public DmmApiUserStResponse(DmmApiUserStRequest request, IHttpResponse response) throws IOException {
        super(request, response);
    }

    @Override
    protected void loadResult(JsonObject result) {
        st = text(result, "st");
    }

    public String getSt() {
        return st;
    }
}
