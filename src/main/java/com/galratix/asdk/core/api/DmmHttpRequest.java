/*
 * Mutable request that signpost can sign and DmmHttpClient can send. It keeps the method, a
 * replaceable URL, a string body and a header map. The Content-Type header doubles as the body's
 * content type. getMessagePayload re-encodes the body as UTF-8 on each call, so the signer can
 * read it.
 */
package com.galratix.asdk.core.api;

import com.galratix.asdk.core.api.values.IHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * DmmHttpClient が送るリクエスト。
 */
public class DmmHttpRequest implements IHttpRequest {

    private final String method;
    private String url;
    private String body;
    /**
     * Header names are case-sensitive map keys; setting the same name twice keeps the last value.
     */
    private final Map<String, String> headers = new HashMap<>();

    public DmmHttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestUrl() {
        return url;
    }

    @Override
    public void setRequestUrl(String url) {
        this.url = url;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public Map<String, String> getAllHeaders() {
        // Returns the map itself, so changes made through it reach the headers that DmmHttpClient
        // copies into the connection.
        return headers;
    }

    @Override
    public InputStream getMessagePayload() {
        return body == null ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getContentType() {
        return headers.get("Content-Type");
    }

    @Override
    public Object unwrap() {
        return this;
    }

    @Override
    public void setBody(String body, String contentType) {
        this.body = body;
        // Content-Type is stored as an ordinary header, so getContentType and the headers that are
        // sent always agree.
        headers.put("Content-Type", contentType);
    }

    @Override
    public String getBody() {
        return body;
    }
}
