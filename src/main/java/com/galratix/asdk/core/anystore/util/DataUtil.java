/*
 * Static string helpers with no shared state. createUserHash appends the current local time to a
 * user ID and passes it to getHash, which returns a lowercase hex SHA-1 digest.
 * getSlashLastElement returns the last "/"-separated segment, and convertDmmOriginalTag turns "<>"
 * markers into line breaks.
 */
package com.galratix.asdk.core.anystore.util;

import com.galratix.asdk.core.util.DmmCommonUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一般アンドロイド端末用設定・処理
 *
 */
public final class DataUtil {

    /** 改行(ブレイク)ダミータグ */
    private static final String DMM_BREAK_TAG = "<>";

    /**
     * インスタンス化禁止
     */
    private DataUtil() {
    }


    /**
     * ユーザーハッシュ作成処理(システム共通)
     * @param userId ユーザーID
     * @return ハッシュ値
     */
    public static String createUserHash(String userId) {
        Date date = new Date();
        // "kk" is the hour from 1 to 24. The pattern yields 14 digits down to the second, so one
        // user gets a different hash each second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        String sourceStr = userId + sdf.format(date);

        try {
            return DataUtil.getHash(sourceStr);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty string instead of a hash.
            return "";
        }
    }


    /**
     * SHA-1ハッシュの作成処理
     * @param str 文字列
     * @return 変換後文字列
     */
    public static String getHash(String str) {
        String hash = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so non-ASCII IDs can hash differently
            // across devices.
            messageDigest.update(str.getBytes());
            byte byteData[] = messageDigest.digest();
            for (byte data : byteData) {
                int val = data;
                // Signed bytes are shifted into 0–255, e.g. -1 becomes 255 ("ff"). Values below
                // 0x10 get a leading zero, e.g. 10 becomes "0a", so the 20 SHA-1 bytes give 40
                // characters.
                if (val < 0) {
                    val += 0x100;
                }
                if (val < 0x10) {
                    hash += "0";
                }
                hash += Integer.toString(val, 16);
            }

        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable, the empty string built so far is returned.
            e.printStackTrace();
        }

        return hash;
    }


    /**
     * スラッシュで区切られた ラストの要素を取得する
     * @param period 文字列
     * @return 最後の要素
     */
    public static String getSlashLastElement(String period) {

        if (DmmCommonUtil.isEmpty(period)) {
            return null;
        }

        // Input without a slash returns null rather than the whole string.
        if (period.indexOf("/") < 0) {
            return null;
        }

        // "a/b/c" gives "c". "a/b/" gives "b" because split drops trailing empty strings. "/"
        // alone gives an empty array, which is caught below.
        String[] array = period.split("/");

        if (array.length == 0) {
            return null;
        }

        return array[array.length - 1];
    }

    /**
     * DMMオリジナルタグのモノを画面表示用に変換します。
     * @param orgText 書式変換前のテキスト
     * @return 書式変換後のテキスト
     */
    public static String convertDmmOriginalTag(String orgText) {
        if (DmmCommonUtil.isEmpty(orgText)) {
            return orgText;
        }

        // 改行
        if (orgText.indexOf(DMM_BREAK_TAG) >= 0) {
            // In replaceAll, the replacement "\\\n" is a backslash followed by a newline. The
            // backslash escapes the newline, so each "<>" becomes a single newline.
            orgText = orgText.replaceAll(DMM_BREAK_TAG, "\\\n");
        }
        return orgText;
    }


}
