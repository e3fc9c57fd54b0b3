package com.galratix.asdk.api.response;

import com.galratix.asdk.api.DmmResponse;
import com.galratix.asdk.api.request.DmmMakeRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

/**
 * makeRequest のレスポンス。本文は (先頭の "throw 1; &lt; don't be evil' &gt;" を除いて)
 * {"&lt;Post先URL&gt;":{"rc":&lt;Post先のHTTPステータス&gt;,"body":"&lt;Post先の本文&gt;"}} の形です。
 */
public class DmmMakeResponse extends DmmResponse<DmmMakeRequest> {

    private static final String UNPARSEABLE_PREFIX = "throw 1; < don't be evil' >";

    // loadJson runs inside the super constructor: these fields must have no initializers
    private int rc;
    private String body;

    public DmmMakeResponse(DmmMakeRequest request, IHttpResponse response) throws IOException {
        super(request, response, null);
    }

    @Override
    protected void loadJson(String src) {
        String json = src.startsWith(UNPARSEABLE_PREFIX) ? src.substring(UNPARSEABLE_PREFIX.length()) : src;
        try {
            JsonObject object = new Gson().fromJson(json, JsonObject.class);
            for (Map.Entry<String, com.google.gson.JsonElement> entry : object.entrySet()) {
                JsonObject target = entry.getValue().getAsJsonObject();
                rc = target.get("rc").getAsInt();
                body = target.has("body") ? target.get("body").getAsString() : null;
            }
        } catch (RuntimeException e) {
            // not a makeRequest reply: only the response code is known
        }
    }

    /**
     * @return Post先のHTTPステータス (0: 不明)
     */
    public int getRc() {
        return rc;
    }

    /**
     * @return Post先の本文
     */
    public String getBody() {
        return body;
    }
}
