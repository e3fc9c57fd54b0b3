/*
 * Loads Properties files from the app's assets, and merges a default_-prefixed config file with an
 * optional override file of the same base name.
 */
package com.galratix.android.lib.coresdk.utility;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {
    public static final String PRE_DEFAULT = "default_";
    public static final String FILE_NAME_CONFIG = "dmmconfig.properties";

    private PropertyUtil() {
        // 隠蔽
        throw new UnsupportedOperationException();
    }

    /**
     * プロパティデータを取得する
     *
     * @param context Context
     * @param propertyFileName プロパティファイル名
     * @return プロパティデータ
     */
    public static Properties getProperties(Context context, String propertyFileName) {
        // Returns null when the asset cannot be opened or read. The stream is passed to
        // ResourceUtil.safetyClose in finally whether or not loading succeeded.
        InputStream is = null;
        try {
            is = context.getAssets().open(propertyFileName);
            Properties config = new Properties();
            config.load(is);
            return config;
        } catch (IOException e) {
            L.w("プロパティファイルが読めません：" + propertyFileName, e);
        } finally {
            ResourceUtil.safetyClose(is);
        }

        // 取得に失敗した場合はnullを返す
        return null;
    }

    /**
     * The default_-prefixed file must exist, or a RuntimeException is thrown. Entries from the
     * unprefixed file then overwrite matching keys: a default timeout=10 with an override
     * timeout=30 gives 30, and keys found only in the default file are kept.
     */
    public static Properties getConfig(Context context) {
        Properties config = getProperties(context, PRE_DEFAULT + FILE_NAME_CONFIG);
        if (config == null) {
            throw new RuntimeException("コンフィグファイルが見つかりません。");
        }

        Properties addConfig = getProperties(context, FILE_NAME_CONFIG);
        if (addConfig != null) {
            for (Object key : addConfig.keySet()) {
                // 上書き追加
                config.put(key, addConfig.get(key));
            }
        }

        return config;
    }
}
