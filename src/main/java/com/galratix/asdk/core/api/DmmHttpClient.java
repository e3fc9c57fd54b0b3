/*
 * Sends one request synchronously over HttpURLConnection. When a consumer was given, signpost
 * signs the request first; then the URL, method, headers and optional UTF-8 body are applied, and
 * the whole response body is read into memory. The returned response holds the status code and the
 * buffered bytes, so it stays readable after the connection is closed.
 */
package com.galratix.asdk.core.api;

import com.galratix.asdk.api.DmmRequest;
import com.galratix.asdk.core.api.values.IHttpRequest;
import com.galratix.asdk.core.api.values.IHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oauth.signpost.OAuthConsumer;

/**
 * DMM APIへリクエストを送る同期HTTPクライアント。コンシューマーがあれば OAuth 1.0a で署名します。
 */
public class DmmHttpClient {

    private static final int TIMEOUT = 30 * 1000;

    private final OAuthConsumer consumer;

    /**
     * @param consumer 署名に使うコンシューマー (null: 署名しない)
     */
    public DmmHttpClient(OAuthConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * @param request 送信するリクエスト
     * @param source  リクエスト元 (ログ用)
     * @throws IOException 通信エラーまたは署名の失敗
     */
    public IHttpResponse execute(IHttpRequest request, DmmRequest<?> source) throws IOException {
        if (consumer != null) {
            try {
                // Signing runs before the URL and headers are read below, because the consumer may
                // add a header or change the request URL; any signing exception is rethrown as
                // IOException naming the source.
                consumer.sign(request);
            } catch (Exception e) {
                throw new IOException("OAuth signing failed: " + source, e);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getRequestUrl()).openConnection();
        try {
            // Both timeouts are 30 seconds; a stalled connect or read ends in
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> header : request.getAllHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getBody() != null) {
                // doOutput must be set before getOutputStream is called; try-with-resources closes
                // the stream before the status is read.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = connection.getResponseCode();
            // For 400 and above HttpURLConnection serves the body through the error stream, which
            // can be null; this is why the null check follows. A 404 therefore still returns a
            // response with its body instead of throwing.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        body.write(buffer, 0, length);
                    }
                } finally {
                    in.close();
                }
            }
            return new IHttpResponse() {
                @Override
                public int getStatusCode() {
                    return status;
                }

                @Override
                public String getResponseBody() {
                    // Decodes the buffered bytes as UTF-8 on each call, whatever charset the
                    // server declared.
                    return new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            };
        } finally {
            // Runs on every path, including exceptions, and only after the body has been fully
            // buffered.
            connection.disconnect();
        }
    }
}
