/*
 * Base64url helpers, HMAC signing, and a check of a compact JWT string. certificate splits the
 * token on dots, decodes the header, looks up its alg with Algorithm.getAlgorithm and, for HS512,
 * recomputes the signature with encodeHmac over the encoded header and payload. It then compares
 * the result with the third segment. Every path except a matching HS512 signature throws
 * CertificateException, including alg none and unknown algorithms. getHeader and getPayload only
 * decode; they do not verify.
 */
package com.galratix.android.lib.coresdk.utility;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class JWTUtil {
    /**
     * Pairs each JWT alg name with the Mac algorithm name; OTHER stands for any alg that is not
     * recognised.
     */
    public enum Algorithm {
        HMAC_SHA512("HS512", "HmacSHA512"),
        NONE("none", ""),
        OTHER("", "");

        private String jwtName;
        private String javaName;

        Algorithm(String jwtName, String javaName) {
            this.jwtName = jwtName;
            this.javaName = javaName;
        }

        public String getJWTName() {
            return jwtName;
        }

        public String getJavaName() {
            return javaName;
        }

        /**
         * Exact, case-sensitive match on the JWT name. "HS512" gives HMAC_SHA512 and "none" gives
         * NONE; anything else, for example "RS256", gives OTHER.
         */
        public static Algorithm getAlgorithm(String jwtName) {
            for (Algorithm alg : Algorithm.values()) {
                if (alg.getJWTName().equals(jwtName)) return alg;
            }
            return Algorithm.OTHER;
        }
    }

    private JWTUtil() {
        // 隠蔽
        throw new UnsupportedOperationException();
    }

    /**
     * Base64エンコード
     *
     * @param data バイト配列
     * @return Base64エンコードされた文字列
     */
    public static String encodeBase64(byte[] data) {
        // The flags give the base64url alphabet with - and _, no = padding and no line breaks. A
        // 64-byte HMAC-SHA512 digest therefore encodes to 86 characters.
        return new String(Base64.encode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    /**
     * Base64エンコード
     *
     * @param data 文字列
     * @return Base64エンコードされた文字列
     */
    public static String encodeBase64(String data) {
        return encodeBase64(data.getBytes());
    }

    /**
     * Base64デコード
     *
     * @param data バイト配列
     * @return デコードされた文字列
     */
    public static String decodeBase64(byte[] data) {
        // The decoded bytes become a String in the platform default charset. Malformed base64
        // makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    /**
     * Base64デコード
     *
     * @param data 文字列
     * @return デコードされた文字列
     */
    public static String decodeBase64(String data) {
        return decodeBase64(data.getBytes());
    }

    /**
     * HMAC暗号化
     *
     * @param algorithm 暗号アルゴリズム
     * @param secret    秘密鍵
     * @param data      暗号化対象文字列
     * @return 暗号文字列
     * @throws NoSuchAlgorithmException 環境によりアルゴリズムが使用できない
     * @throws InvalidKeyException      秘密鍵が不正
     */
    public static String encodeHmac(Algorithm algorithm, String secret, String data)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // The key is tagged with the Mac name, so the Algorithm passed in needs a non-empty Java
        // name; the secret's bytes use the platform default charset.
        SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), algorithm.getJavaName());
        try {
            Mac mac = Mac.getInstance(algorithm.getJavaName());
            mac.init(keySpec);
            return encodeBase64(mac.doFinal(data.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            L.e(e);
            throw e;
        } catch (InvalidKeyException e) {
            L.e(e);
            throw e;
        }
    }

    /**
     * ヘッダー取得
     *
     * @param jwtString JWT文字列
     * @return ヘッダーJSONをデコードした文字列
     */
    public static String getHeader(String jwtString) {
        String[] jwt = jwtString.split("\\.");
        return decodeBase64(jwt[0]);
    }

    /**
     * ペイロード取得
     *
     * @param jwtString JWT文字列
     * @return ペイロードJSONをデコードした文字列
     */
    public static String getPayload(String jwtString) {
        String[] jwt = jwtString.split("\\.");
        return jwt.length > 1 ? decodeBase64(jwt[1]) : null;
    }

    /**
     * 証明書検証
     *
     * @param jwtString JWT文字列
     * @param secret    秘密鍵
     * @throws CertificateException 証明書が不正
     */
    public static void certificate(String jwtString, String secret) throws CertificateException {
        if (StringUtil.isEmpty(jwtString))
            throw new CertificateException("JWT文字列が未指定です");

        // String.split drops trailing empty strings, so "h.p." gives two elements and the
        // signature stays null, which the HS512 branch rejects.
        String[] jwtElement = jwtString.split("\\.");
        if (jwtElement.length < 2)
            throw new CertificateException("文字列の形式がJWTではありません");

        String jwtHeader = jwtElement[0];
        String jwtPayload = jwtElement[1];
        String jwtSignature = null;
        if (jwtElement.length >= 3) {
            jwtSignature = jwtElement[2];
        }

        String header = getHeader(jwtString);
        JSONObject headerJSON;
        try {
            headerJSON = new JSONObject(header);
        } catch (JSONException e) {
            throw new CertificateException("ヘッダーのJSONが不正な形式です", e);
        }

        String jwtAlgStr = headerJSON.optString("alg");
        if (jwtAlgStr == null)
            throw new CertificateException("ヘッダーにアルゴリズムがありません");

        Algorithm alg = Algorithm.getAlgorithm(jwtAlgStr);
		switch (alg) {
			case HMAC_SHA512:
                if (StringUtil.isEmpty(jwtSignature))
                    throw new CertificateException(ERROR_MESSAGE_INV_SIG);
                String signature;
                try {
                    // The signature is computed over the segments exactly as received, joined by a
                    // dot. Any failure inside encodeHmac is reported as a failed signature.
                    signature = encodeHmac(alg, secret, jwtHeader + "." + jwtPayload);
                } catch (Exception e) {
                    throw new CertificateException(ERROR_MESSAGE_INV_SIG, e);
                }

                // The comparison is on base64url text, so the token's signature must use the same
                // unpadded encoding to match.
                if (!jwtSignature.equals(signature))
                    throw new CertificateException(ERROR_MESSAGE_INV_SIG);
                break;
			case NONE:
				// Unsigned tokens are always rejected.
				throw new CertificateException(ERROR_MESSAGE_INV_SIG);
			default:
				throw new CertificateException("不明なアルゴリズムです:" + jwtAlgStr);
		}
    }

    /**
     * One message is shared by every signature failure, so the message does not show which check
     * failed.
     */
    private static final String ERROR_MESSAGE_INV_SIG = "認証に失敗しました";
}
