package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Checks an OAuth 1.0a HMAC-SHA1 signature (RFC 5849) over the query and Authorization header. */
final class OAuth1 {
    /** The oauth_* values of the Authorization header (decoded), or null when there is none. */
    static Map<String, String> header(Call call) {
        String authorization = call.header("Authorization");
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String part : authorization.substring(6).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) {
                values.put(kv[0], Call.decode(kv[1].replaceAll("^\"|\"$", "")));
            }
        }
        return values;
    }

    /** True when the request carries a valid signature made with these secrets. */
    static boolean verify(Call call, String consumerSecret, String tokenSecret) {
        Map<String, String> oauth = header(call);
        if (oauth == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return false;
        }
        List<String> params = new ArrayList<>();
        // Only query and header values enter the base string; RFC 5849 also signs form-encoded
        // body parameters.
        call.query.forEach((k, v) -> params.add(encode(k) + "=" + encode(v)));
        oauth.forEach((k, v) -> {
            if (!k.equals("oauth_signature") && !k.equals("realm")) {
                params.add(encode(k) + "=" + encode(v));
            }
        });
        // Whole name=value strings are sorted, while RFC 5849 sorts by name and then by value;
        // names that share a prefix can end up in a different order.
        params.sort(null);
        String scheme = call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        String base = call.method() + "&" + encode(scheme + "://" + call.host + call.path) + "&"
                + encode(String.join("&", params));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature"));
        } catch (Exception e) {
            return false;
        }
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
