/*
 * Reads an XML settings resource into a key-to-string map once, in the constructor, and answers
 * every DmmGamesSdkSetting getter from that map. The development mode chosen at load fixes a
 * suffix that points the app id and consumer credentials at their Sandbox keys. The constructor
 * fails early when a required key is missing or empty. Optional values fall back to defaults: the
 * production environment, no web view timeout, empty event id lists, and maintenance not skipped.
 */
package com.galratix.games.sdk.setting.legacy;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.galratix.games.sdk.setting.DevelopmentMode;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;
import com.galratix.games.sdk.setting.Environment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 従来のSDKと同じ設定ファイル (res/xml、ルート要素の子要素がキー、同じキーの値は "," で連結) の設定.
 * 従来のキーに加えて environment (prod / stg / dev) と skipMaintenanceApi を読みます.
 */
public class DmmGamesGamesSdkLegacySettings implements DmmGamesSdkSetting {

    private static final String SDK_VERSION = "1.2.0";

    private final Map<String, String> values = new HashMap<>();
    private final DevelopmentMode developmentMode;
    private final String keySuffix;

    /**
     * @param context     Context
     * @param settingsRes 設定ファイルのリソースID
     * @throws IllegalArgumentException 必須のキーがない、または値が不正な場合
     */
    public DmmGamesGamesSdkLegacySettings(Context context, int settingsRes) throws Exception {
        XmlResourceParser parser = context.getResources().getXml(settingsRes);
        try {
            String key = null;
            // Only elements at depth 2, the children of the root, set the current key. Text inside
            // deeper elements is added under the nearest such key.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    key = parser.getDepth() == 2 ? parser.getName() : key;
                } else if (event == XmlPullParser.TEXT && key != null) {
                    String text = parser.getText().trim();
                    // A repeated key joins its texts with commas, so two bootEventId elements
                    // holding 1 and 2 store "1,2".
                    values.put(key, values.containsKey(key) ? values.get(key) + "," + text : text);
                }
            }
        } finally {
            parser.close();
        }
        // The mode is matched ignoring case, so SANDBOX or Sandbox also selects the sandbox keys.
        String mode = required("developmentMode");
        if (mode.equalsIgnoreCase("sandbox")) {
            developmentMode = DevelopmentMode.SANDBOX;
            // With this suffix, getAppId reads appIdSandbox instead of appId, and the same holds
            // for consumerKey and consumerSecret.
            keySuffix = "Sandbox";
        } else if (mode.equalsIgnoreCase("release")) {
            developmentMode = DevelopmentMode.RELEASE;
            keySuffix = "";
        } else {
            throw new IllegalArgumentException("developmentMode must be 'sandbox' or 'release'.");
        }
        // Only the credential keys of the chosen mode are required; the other mode's keys may be
        // absent.
        for (String name : new String[] {"appId", "consumerKey", "consumerSecret"}) {
            required(name + keySuffix);
        }
        required("mainActivity");
        required("gameName");
    }

    private String required(String key) {
        String value = values.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(key + " is not found in the settings.");
        }
        return value;
    }

    /**
     * Splits the stored value on commas, skips blank pieces and parses the rest as longs, so "1,
     * ,2" gives [1, 2]. A missing key gives an empty list, and a non-numeric piece throws
     * NumberFormatException.
     */
    private List<Long> ids(String key) {
        List<Long> ids = new ArrayList<>();
        if (values.containsKey(key)) {
            for (String id : values.get(key).split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        return ids;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getAppId() {
        return values.get("appId" + keySuffix);
    }

    @Override
    public String getConsumerKey() {
        return values.get("consumerKey" + keySuffix);
    }

    @Override
    public String getConsumerSecret() {
        return values.get("consumerSecret" + keySuffix);
    }

    @Override
    public DevelopmentMode getDevelopmentMode() {
        return developmentMode;
    }

    @Override
    public Environment getEnvironment() {
        // stg and dev are matched exactly; any other value, or none, means PRODUCTION.
        String environment = values.get("environment");
        if ("stg".equals(environment)) {
            return Environment.STAGING;
        }
        return "dev".equals(environment) ? Environment.DEVELOPMENT : Environment.PRODUCTION;
    }

    @Override
    public String getGameName() {
        return values.get("gameName");
    }

    @Override
    public String getMainActivityName() {
        return values.get("mainActivity");
    }

    @Override
    public String getOauthSignaturePublicKey() {
        return values.get("oauthSignaturePublicKey");
    }

    @Override
    public long getWebViewTimeoutMillis() {
        try {
            // A missing key makes parseLong throw NumberFormatException on null. So both absent
            // and non-numeric values become 0, meaning no timeout.
            return Long.parseLong(values.get("webViewTimeoutValue"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public List<Long> getFirstBootEventIds() {
        return ids("firstBootEventId");
    }

    @Override
    public List<Long> getBootEventIds() {
        return ids("bootEventId");
    }

    @Override
    public List<Long> getSignupEventIds() {
        return ids("signUpEventId");
    }

    @Override
    public List<Long> getSpendEventIds() {
        return ids("spendEventId");
    }

    @Override
    public boolean isSkipMaintenanceApi() {
        // parseBoolean is true only for "true" in any letter case; an absent key or any other
        // value gives false.
        return Boolean.parseBoolean(values.get("skipMaintenanceApi"));
    }
}
