/*
 * Writes an OAuth signature for the signpost library. All oauth parameters and the signature go
 * into one Authorization header. Signed non-OAuth parameters that are missing from the URL's query
 * are then appended to it, so the request carries every parameter that was signed. The header text
 * is returned.
 */
package com.galratix.asdk.core;

import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.SigningStrategy;

/**
 * OAuth の値は Authorization ヘッダーに書き、それ以外の署名対象の追加パラメーター
 * (xoauth_requestor_id など) はURLに無ければクエリーに付けます。
 */
public class DmmSigningStrategy implements SigningStrategy {

    private static final long serialVersionUID = 1L;

    @Override
    public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
        StringBuilder header = new StringBuilder("OAuth ");
        for (String key : requestParameters.getOAuthParameters().keySet()) {
            header.append(requestParameters.getAsHeaderElement(key)).append(", ");
        }
        header.append(OAuth.toHeaderElement(OAuth.OAUTH_SIGNATURE, signature));
        request.setHeader(OAuth.HTTP_AUTHORIZATION_HEADER, header.toString());

        String url = request.getRequestUrl();
        int query = url.indexOf('?');
        // The existing query is decoded so that parameters already in the URL are not added a
        // second time.
        Map<String, ?> inUrl = OAuth.decodeForm(query < 0 ? "" : url.substring(query + 1));
        StringBuilder extra = new StringBuilder();
        for (String key : requestParameters.keySet()) {
            // e.g. a signed xoauth_requestor_id=42 with URL ...?a=1 becomes
            // ...?a=1&xoauth_requestor_id=42, because that key starts with neither prefix.
            if (!key.startsWith("oauth_") && !key.startsWith("x_oauth_") && !inUrl.containsKey(key)) {
                extra.append(extra.length() == 0 ? "" : "&").append(requestParameters.getAsQueryString(key, false));
            }
        }
        if (extra.length() > 0) {
            request.setRequestUrl(OAuth.addQueryString(url, extra.toString()));
        }
        return header.toString();
    }
}
