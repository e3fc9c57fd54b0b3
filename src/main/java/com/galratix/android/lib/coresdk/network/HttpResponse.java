/*
 * Carries what HttpConnection read for a request: the status code, message, multi-valued headers,
 * body and the request it answers. Fields are set one at a time with no checks. responseCode stays
 * 0 until it is set, and isSuccess then returns false.
 */
package com.galratix.android.lib.coresdk.network;

import com.galratix.android.lib.coresdk.network.constant.HttpStatus;

import java.util.List;
import java.util.Map;

/**
 * The status, headers and body HttpConnection read for a request. The body stays null when the
 * server sent none.
 */
public class HttpResponse {

    private HttpRequest request;
    private int responseCode;
    private String responseMessage;
    /**
     * Each header name maps to a list because a server may send the same header more than once.
     */
    private Map<String, List<String>> header;
    private byte[] body;

    public HttpRequest getRequest() {
        return request;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    public void setHeader(Map<String, List<String>> header) {
        this.header = header;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /** 2xx */
    public boolean isSuccess() {
        // Delegates to HttpStatus, so 200 through 299 count as success, while 304 or an unset 0 do
        // not.
        return HttpStatus.isSuccess(responseCode);
    }

    @Override
    public String toString() {
        // A null body is shown as 0 bytes, e.g. "204 No Content (0 bytes)".
        return responseCode + " " + responseMessage + " (" + (body == null ? 0 : body.length) + " bytes)";
    }
}
