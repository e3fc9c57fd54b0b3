package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to the stand-in and its answer. */
public final class Call {
    static final Gson GSON = new Gson();

    final HttpExchange exchange;
    final String host;
    final String path;
    final String body;
    final Map<String, String> query;

    Call(HttpExchange exchange, String host, byte[] body) {
        this.exchange = exchange;
        this.host = host;
        this.path = exchange.getRequestURI().getRawPath();
        this.body = new String(body, StandardCharsets.UTF_8);
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
    }

    String method() {
        return exchange.getRequestMethod();
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** Form fields of the body merged over the query parameters. */
    Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>(query);
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(body));
        }
        return params;
    }

    JsonObject json() {
        try {
            JsonObject object = GSON.fromJson(body, JsonObject.class);
            return object == null ? new JsonObject() : object;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The value of a cookie sent with the request, or null. */
    String cookie(String name) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(method());
        exchange.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(data);
            }
        }
        exchange.close();
    }

    void json(int status, Object object) throws IOException {
        send(status, "application/json; charset=UTF-8", GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    void html(int status, String html) throws IOException {
        send(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(302, "text/plain", new byte[0]);
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
