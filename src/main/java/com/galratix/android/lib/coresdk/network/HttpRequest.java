/*
 * Holds one request's URL, method, header map and body, plus the doOutput and doInput flags, as
 * plain fields with no checks. Each field stays null or false until it is set. toString joins the
 * method, URL and headers into a log line and leaves the body out.
 */
package com.galratix.android.lib.coresdk.network;

import java.util.Map;

/**
 * One HTTP request as HttpRequestBuilder makes it and HttpConnection sends it.
 */
public class HttpRequest {

    private String url;
    private String method;
    private Map<String, String> header;
    private byte[] body;
    private boolean doOutput;
    private boolean doInput;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public boolean isDoOutput() {
        return doOutput;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public boolean isDoInput() {
        return doInput;
    }

    public void setDoInput(boolean doInput) {
        this.doInput = doInput;
    }

    @Override
    public String toString() {
        // With nothing set this prints "null null null".
        return method + " " + url + " " + header;
    }
}
