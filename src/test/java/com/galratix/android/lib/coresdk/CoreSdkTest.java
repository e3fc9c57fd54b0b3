/*
 * Robolectric tests for the core SDK. JsonParser maps annotated models to and from JSON text, and
 * PrefModel persists annotated fields to SharedPreferences. JWTUtil checks HS512 tokens built here
 * by encode and sign. DateUtil parses, formats and does day arithmetic, and ConfigProperty reads
 * values from the config asset. All tests share one application Context, and the preference test
 * clears the "core_test" file it writes so a later load sees nothing.
 */
package com.galratix.android.lib.coresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.android.lib.coresdk.parser.JsonParser;
import com.galratix.android.lib.coresdk.parser.ParseException;
import com.galratix.android.lib.coresdk.network.HttpRequestBuilder;
import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;
import com.galratix.android.lib.coresdk.parser.annotation.JsonFormat;
import com.galratix.android.lib.coresdk.parser.annotation.JsonUnixTime;
import com.galratix.android.lib.coresdk.preference.PrefModel;
import com.galratix.android.lib.coresdk.preference.annotation.PrefIgnore;
import com.galratix.android.lib.coresdk.preference.annotation.PrefKey;
import com.galratix.android.lib.coresdk.preference.annotation.PrefMode;
import com.galratix.android.lib.coresdk.preference.annotation.PrefName;
import com.galratix.android.lib.coresdk.utility.DateUtil;
import com.galratix.android.lib.coresdk.utility.JWTUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {

    /**
     * The JSON key "item_id" fills itemId, and name uses its field name. A nested item without
     * item_id is refused because the int has no value, while a missing name just stays null.
     */
    public static class Item {
        @JsonColumn("item_id")
        public int itemId;
        public String name;
    }

    /**
     * The model covers a nested object, lists of objects and of boxed longs, a unix-seconds date,
     * and nested lists of formatted dates. The static KIND constant is never written out, as the
     * test asserts.
     */
    public static class Catalog {
        public static final String KIND = "catalog";
        public String title;
        public Item first;
        public List<Item> items;
        public List<Long> counts;
        /**
         * The JSON value is in seconds: 1700000000 reads as 1700000000000 ms and is written back
         * as 1700000000.
         */
        @JsonUnixTime
        @JsonColumn("updated_at")
        public Date updatedAt;
        /**
         * The format applies to each date inside the inner lists, so "2024-02-29" parses as that
         * leap day.
         */
        @JsonFormat("yyyy-MM-dd")
        public List<List<Date>> weeks;
    }

    /**
     * JSON has no NaN, so writing this default value makes jsonBody throw
     * IllegalArgumentException.
     */
    public static class Reading {
        public Double value = Double.NaN;
    }

    /**
     * The name field is stored under "user_name", as the test checks by reading the file directly.
     * memo is skipped by PrefIgnore, so it loads back as null.
     */
    @PrefName("core_test")
    @PrefMode(Context.MODE_PRIVATE)
    public static class Settings extends PrefModel {
        @PrefKey("user_name")
        public String name;
        public Integer count;
        public Boolean enabled;
        @PrefIgnore
        public String memo;

        public Settings(Context context) {
            super(context);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jsonParserReadsAndWritesModels() throws Exception {
        // The second item has no name, to show that an absent key leaves the field null instead of
        // failing.
        String json = "{\"title\":\"t\",\"first\":{\"item_id\":1,\"name\":\"a\"},"
                + "\"items\":[{\"item_id\":2,\"name\":\"b\"},{\"item_id\":3}],"
                + "\"counts\":[5,6],\"updated_at\":1700000000,\"weeks\":[[\"2024-02-28\",\"2024-02-29\"]]}";
        Catalog catalog = new JsonParser().parse(json, Catalog.class);
        assertEquals("t", catalog.title);
        assertEquals(1, catalog.first.itemId);
        assertEquals(2, catalog.items.size());
        assertEquals(3, catalog.items.get(1).itemId);
        assertNull(catalog.items.get(1).name);
        assertEquals(Long.valueOf(6), catalog.counts.get(1));
        assertEquals(1700000000000L, catalog.updatedAt.getTime());
        assertEquals("2024-02-29", DateUtil.getString(catalog.weeks.get(0).get(1), DateUtil.FORMAT_HYPHEN_YYYYMMDD));

        // Adding a null element checks that it is written as JSON null at index 2, while a null
        // field such as the second item's name is left out entirely.
        catalog.items.add(null);
        JSONObject written = new JSONObject(new JsonParser().toJsonString(catalog));
        assertEquals(1700000000L, written.getLong("updated_at"));
        assertEquals("b", written.getJSONArray("items").getJSONObject(0).getString("name"));
        assertFalse(written.getJSONArray("items").getJSONObject(1).has("name"));
        assertTrue(written.getJSONArray("items").isNull(2));
        assertFalse(written.has("KIND"));
    }

    @Test
    public void jsonParserRejectsMissingPrimitiveAndBadShapes() {
        // The three inputs are a missing primitive field, an array where an object is expected,
        // and text that isn't JSON.
        String[] bad = {"{\"first\":{\"name\":\"no id\"}}", "{\"first\":[1]}", "not json"};
        for (String json : bad) {
            try {
                new JsonParser().parse(json, Catalog.class);
                fail(json);
            } catch (ParseException expected) {
                // each shape is refused
            }
        }
        try {
            new HttpRequestBuilder().post().jsonBody(new Reading());
            fail("a body that can't be written");
        } catch (IllegalArgumentException expected) {
            // no request is built without its body
        }
    }

    @Test
    public void prefModelSavesLoadsAndClears() {
        Settings settings = new Settings(context);
        settings.name = "taro";
        settings.count = 3;
        settings.enabled = true;
        settings.memo = "not stored";
        settings.save();

        Settings loaded = new Settings(context);
        loaded.load();
        assertEquals("taro", loaded.name);
        assertEquals(Integer.valueOf(3), loaded.count);
        assertTrue(loaded.enabled);
        assertNull(loaded.memo);
        assertEquals("taro", context.getSharedPreferences("core_test", 0).getString("user_name", null));

        loaded.clear();
        Settings empty = new Settings(context);
        empty.load();
        assertNull(empty.name);
    }

    @Test
    public void jwtCertificateChecksTheSignature() throws Exception {
        String secret = "jwt-secret";
        // The header only names HS512. sign computes HmacSHA512 over "header.payload", which is
        // the value certificate must recompute for the token to pass.
        String header = encode("{\"alg\":\"HS512\"}");
        String payload = encode("{\"user_id\":\"u1\",\"exp\":1,\"iat\":0}");
        String token = header + "." + payload + "." + sign(secret, header + "." + payload);

        JWTUtil.certificate(token, secret);
        // getPayload returns the decoded JSON text of the middle segment, unchanged.
        assertEquals("{\"user_id\":\"u1\",\"exp\":1,\"iat\":0}", JWTUtil.getPayload(token));

        // The refused tokens are: a swapped payload under the original signature, a signature made
        // with another secret, alg "none" with an empty signature, and a token with only two
        // segments.
        String[] refused = {
                header + "." + encode("{\"user_id\":\"u2\"}") + "." + sign(secret, header + "." + payload),
                header + "." + payload + "." + sign("other", header + "." + payload),
                encode("{\"alg\":\"none\"}") + "." + payload + ".",
                header + "." + payload,
        };
        for (String jwt : refused) {
            try {
                JWTUtil.certificate(jwt, secret);
                fail(jwt);
            } catch (CertificateException expected) {
                // refused
            }
        }
    }

    @Test
    public void dateUtilFormatsParsesAndAdds() {
        // 2024 is a leap year, so the day after 02/28 is 02/29 and adding two days gives 03/01.
        // getDiffDays returns the second date minus the first: 02/28 minus 03/01 is -2.
        Date date = DateUtil.getDate("2024/02/28 10:00:00", DateUtil.FORMAT_SLASH_YYYYMMDD_HHMMSS);
        assertEquals("2024-02-29", DateUtil.getString(DateUtil.getNextDay(date), DateUtil.FORMAT_HYPHEN_YYYYMMDD));
        assertEquals("2024/03/01", DateUtil.getAddDay("2024/02/28", 2, DateUtil.FORMAT_SLASH_YYYYMMDD));
        assertEquals(-2, DateUtil.getDiffDays("2024/03/01", "2024/02/28", DateUtil.FORMAT_SLASH_YYYYMMDD));
        // Unparseable text yields null rather than an exception.
        assertNull(DateUtil.getDate("bad", DateUtil.FORMAT_SLASH_YYYYMMDD));
        Date afternoon = DateUtil.getDate("2024/02/28 15:05:00", DateUtil.FORMAT_SLASH_YYYYMMDD_HHMMSS);
        // Only the prefix is checked, because the RFC 3339 offset suffix depends on the default
        // time zone.
        assertTrue(DateUtil.getString(afternoon, DateUtil.FORMAT_RFC3339).startsWith("2024-02-28T15:05:00"));
    }

    @Test
    public void configPropertyReadsTheAssetAndItsOverride() {
        assertEquals("sampleclient", ConfigProperty.CLIENT_ID.getValue(context));
        assertEquals("30000", ConfigProperty.NETWORK_TIMEOUT_CONNECT.getValue(context));
        // dmmconfig.properties (test assets) overrides this one key
        assertEquals("5000", ConfigProperty.NETWORK_TIMEOUT_READ.getValue(context));
    }

    /**
     * Base64url without padding, the encoding JWT segments use.
     */
    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The HMAC key is the secret's UTF-8 bytes; the result is encoded like the other segments.
     */
    private static String sign(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
