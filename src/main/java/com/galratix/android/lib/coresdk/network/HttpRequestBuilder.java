/*
 * Fluent builder that fills a single HttpRequest in place: each call mutates it and returns the
 * builder. build hands back that same instance rather than a copy, so later builder calls still
 * change it. The header map is given to the request once in the constructor and filled through
 * header, so shortcuts such as accept, authorization and contentType all land there, and a
 * repeated key replaces the earlier value.
 */
package com.galratix.android.lib.coresdk.network;

import com.galratix.android.lib.coresdk.network.constant.HttpHeader;
import com.galratix.android.lib.coresdk.network.constant.HttpMediaType;
import com.galratix.android.lib.coresdk.network.constant.HttpMethod;
import com.galratix.android.lib.coresdk.parser.JsonParser;
import com.galratix.android.lib.coresdk.parser.ParseException;
import com.galratix.android.lib.coresdk.utility.L;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestBuilder {

    private HttpRequest request;
    private Map<String,String> header;

    private static final String CONTENT_TYPE_CHARSET = "; charset=";

    private static final String AUTHORIZATION_BASIC = "Basic ";
    private static final String AUTHORIZATION_BEARER = "Bearer ";

    //------------------------------
    //  constractor
    //------------------------------
    public HttpRequestBuilder() {
        this.request = new HttpRequest();
        this.header = new HashMap<String, String>();
        this.request.setHeader(header);
    }

    //------------------------------
    //  method
    //------------------------------
    public HttpRequestBuilder url(String url) {
        request.setUrl(url);
        return this;
    }

    /**
     * Replaces only the first {key} placeholder: url "/users/{id}" with ("id", "42") gives
     * "/users/42", and url must be set first. replaceFirst reads the key as regex text and the
     * value as replacement text.
     */
    public HttpRequestBuilder urlParam(String key, String value) {
        String url = request.getUrl();
        url = url.replaceFirst("\\{" + key +"\\}", value);
        request.setUrl(url);
        return this;
    }

    public HttpRequestBuilder query(String key, String value) {
        String url = request.getUrl();
        int queryIndex = url.indexOf("?");
        if (queryIndex < 0){
            url = url + "?" + key + "=" + value;
        } else {
            url = url + "&" + key + "=" + value;
        }
        request.setUrl(url);
        return this;
    }

    /**
     * Stores the enum name as the method text and copies the enum's output and input flags, which
     * HttpConnection later uses to decide whether to send a body and whether to read one.
     */
    public HttpRequestBuilder method(HttpMethod method) {
        request.setMethod(method.name());
        request.setDoOutput(method.isDoOutput());
        request.setDoInput(method.isDoInput());
        return this;
    }

    public HttpRequestBuilder get() {
        return method(HttpMethod.GET);
    }

    public HttpRequestBuilder post() {
        return method(HttpMethod.POST);
    }

    public HttpRequestBuilder put() {
        return method(HttpMethod.PUT);
    }

    public HttpRequestBuilder delete() {
        return method(HttpMethod.DELETE);
    }

    public HttpRequestBuilder header(String key, String value) {
        this.header.put(key, value);
        return this;
    }

    public HttpRequestBuilder header(HttpHeader key, String value) {
        return header(key.getCode(), value);
    }

    public HttpRequestBuilder accept(String mediaType) {
        return header(HttpHeader.Accept, mediaType);
    }

    public HttpRequestBuilder accept(HttpMediaType mediaType) {
        return accept(mediaType.getCode());
    }

    public HttpRequestBuilder authorization(String authorization){
        return header(HttpHeader.Authorization, authorization);
    }

    /**
     * The value is only prefixed with "Basic " and is not encoded here.
     */
    public HttpRequestBuilder authorizationBasic(String value) {
        return authorization(AUTHORIZATION_BASIC + value);
    }

    public HttpRequestBuilder authorizationBearer(String value) {
        return authorization(AUTHORIZATION_BEARER + value);
    }

    public HttpRequestBuilder contentLength(int length) {
        return header(HttpHeader.ContentLength, Integer.toString(length));
    }

    public HttpRequestBuilder contentType(String mediaType) {
        return header(HttpHeader.ContentType, mediaType);
    }

    public HttpRequestBuilder contentType(HttpMediaType mediaType) {
        return contentType(mediaType.getCode());
    }

    /**
     * With (mediaType, "UTF-8"), this yields the media type code followed by "; charset=UTF-8".
     */
    public HttpRequestBuilder contentType(HttpMediaType mediaType, String charSet) {
        return contentType(mediaType.getCode() + CONTENT_TYPE_CHARSET + charSet);
    }

    public HttpRequestBuilder host(String host) {
        return header(HttpHeader.Host, host);
    }

    /**
     * Encodes with the platform default charset and sets Content-Length to the byte count, so
     * "abc" gives 3; a null body throws NullPointerException.
     */
    public HttpRequestBuilder body(String body) {
        byte[] bodyData = body.getBytes();
        request.setBody(bodyData);
        contentLength(bodyData.length);
        return this;
    }

    public HttpRequestBuilder jsonBody(Object object) {
        JsonParser jp = new JsonParser();
        try {
            // If serialization fails, no request is built: the caller gets the failure as an
            // IllegalArgumentException.
            return body(jp.toJsonString(object));

        } catch(ParseException e) {
            L.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    public HttpRequest build() {
        return request;
    }
}
