/*
 * Builds the SDK configuration from an XML pull parser. parseXml flattens the second-level
 * elements into a name-to-text map, and the constructor validates entries and copies them into
 * fields, throwing DmmSdkInitializationException when a required value is missing or invalid. The
 * development mode read from the XML selects, through ApplicationKeyNames, whether the sandbox or
 * the release keys supply the app id, consumer key and consumer secret. The static
 * native-implementation flag must be set before construction, because it decides whether
 * mainActivity or themeColor is read. The user id and adult flag are not stored here; each call
 * reads them through DmmSdkCore.
 */
package com.galratix.asdk.api;

import com.galratix.asdk.core.DmmSdkCore;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Application ID や App Secret などを含む、本SDKの設定のオブジェクトです。
 */
public class DmmSdkSetting implements Serializable {

	/**
	 * サンドボックス開発モード。
	 */
	public static final String DEVELOPMENT_MODE_SANDBOX = "sandbox";

	/**
	 * リリース開発モード。
	 */
	public static final String DEVELOPMENT_MODE_RELEASE = "release";

	/**
	 * 開発環境
	 */
	public static final String ENVIRONMENT_DEVELOP = "dev";

	/**
	 * ステージング環境
	 */
	public static final String ENVIRONMENT_STAGING = "stg";

	/**
	 * 公開環境
	 */
	public static final String ENVIRONMENT_PRODUCTION = "prod";

	/**
	 * Static, so every instance shares it; only enableIsNotUseNativeImplementation changes it, and
	 * nothing in this class resets it.
	 */
	private static boolean isNotUseNativeImplementation = false;

	private DevelopmentMode developmentMode;
	private String appId;
	private String consumerKey;
	private String consumerSecret;
	private String environment;
	private String mainClassName;
	private String dummyDownloadApkUrl;
	/**
	 * 0 means white and 1 means black; it stays 0 when mainActivity is the branch taken.
	 */
	private int themeColor;
	private boolean isUIWidget;
	private String gameName;
	private String oauthSignaturePublicKey;
	/**
	 * The constructor reassigns each event id list from a comma-separated XML value; an absent
	 * value gives an empty list.
	 */
	private List<Long> firstBootEventIds = new ArrayList<Long>();
	private List<Long> bootEventIds = new ArrayList<Long>();
	private List<Long> signUpEventIds = new ArrayList<Long>();
	private List<Long> spendEventIds = new ArrayList<Long>();
	private List<Long> loginEventIds = new ArrayList<Long>();
	private List<Long> upgradeEventIds = new ArrayList<Long>();
	/**
	 * Set to 0 when the XML has no value or the value is not a valid long.
	 */
	private Long webViewTimeoutValue;
	private String dmmGamesApiAccessTokenEndpoint;
	/**
	 * True only when all six event id lists are non-empty.
	 */
	private boolean isSetEventId = false;
	private boolean isLoginPlayOnly = false;

	private static final long serialVersionUID = -5368523387209623424L;

	/**
	 * Parser and I/O errors from parseXml are wrapped in DmmSdkInitializationException. The
	 * development mode must be resolved first, because it chooses which credential keys are looked
	 * up.
	 */
	DmmSdkSetting(XmlPullParser xpp) {
		Map<String, String> result = null;

		try {
			result = parseXml(xpp);
		} catch (Exception ex) {
			throw new DmmSdkInitializationException(ex);
		}

		final String developmentModeStr = result.get("developmentMode");
		if (developmentModeStr == null) {
			throw new DmmSdkInitializationException("developmentMode is not found in dmm_asdk_configuration.xml.");
		}
		// Matching ignores case, so 'Sandbox' and 'RELEASE' are accepted; any other text becomes
		// UNKNOWN and is rejected below.
		developmentMode = DevelopmentMode.valueFrom(developmentModeStr);
		if(developmentMode == DevelopmentMode.UNKNOWN) {
			throw new DmmSdkInitializationException("developmentMode must be 'sandbox' or 'release'.");
		}

		// SANDBOX reads appIdSandbox, consumerKeySandbox and consumerSecretSandbox; RELEASE reads
		// appId, consumerKey and consumerSecret.
		ApplicationKeyNames names = developmentMode.keyNames;

		appId = result.get(names.appIdKeyName);
		consumerKey = result.get(names.consumerKeyKeyName);
		consumerSecret = result.get(names.consumerSecretKeyName);

		// A missing app id, consumer key or consumer secret each raises this same exception.
		if (appId == null || consumerKey == null || consumerSecret == null) {
			throw new DmmSdkInitializationException("appId is not found in dmm_asdk_configuration.xml.");
		}

		// When isNotUseNativeImplementation is false, mainActivity is required. When it is true,
		// mainClassName stays null and the optional themeColor is read instead.
		if (!isNotUseNativeImplementation) {
			String mainActivity = result.get("mainActivity");
			if (mainActivity == null) {
				throw new DmmSdkInitializationException("mainActivity is not found in dmm_asdk_configuration.xml.");
			}
			this.mainClassName = mainActivity;
		} else {
			// 0: white, 1: black
			String themeColorLabel = result.get("themeColor");
			themeColor = 0;
			if (themeColorLabel != null) {
				// Case is ignored: 'Black' gives 1, an absent value keeps 0, and any other text
				// throws.
				if (themeColorLabel.equalsIgnoreCase("white")) {
					themeColor = 0;
				} else if (themeColorLabel.equalsIgnoreCase("black")) {
					themeColor = 1;
				} else {
					throw new DmmSdkInitializationException("themeColor must be 'black' or 'white'.");
				}
			}
		}

		String gameName = result.get("gameName");
		if (gameName == null) {
			throw new DmmSdkInitializationException("gameName is not found in dmm_asdk_configuration.xml.");
		}
		this.gameName = gameName;

		// parseBoolean returns true only for 'true', ignoring case; absent or other text gives
		// false.
		this.isUIWidget = Boolean.parseBoolean(result.get("isDMMUIWidget"));

		oauthSignaturePublicKey = result.get("oauthSignaturePublicKey");

		// A non-numeric entry makes Long.parseLong throw NumberFormatException out of the
		// constructor, without wrapping it in DmmSdkInitializationException.
		firstBootEventIds = splitIdList(result.get("firstBootEventId"), DELIMITER);
		bootEventIds = splitIdList(result.get("bootEventId"), DELIMITER);
		signUpEventIds = splitIdList(result.get("signUpEventId"), DELIMITER);
		spendEventIds = splitIdList(result.get("spendEventId"), DELIMITER);
		loginEventIds = splitIdList(result.get("loginEventId"), DELIMITER);
		upgradeEventIds = splitIdList(result.get("upgradeEventId"), DELIMITER);

		// For example, if upgradeEventId is absent while the other five lists have ids, this is
		// false.
		isSetEventId = !firstBootEventIds.isEmpty() && !bootEventIds.isEmpty()
				&& !signUpEventIds.isEmpty() && !spendEventIds.isEmpty()
				&& !loginEventIds.isEmpty() && !upgradeEventIds.isEmpty();

		// Unlike the event ids, a malformed value here is caught and falls back to 0.
		String webViewTimeoutValueStr = result.get("webViewTimeoutValue");
		if (webViewTimeoutValueStr == null) {
			webViewTimeoutValue = 0L;
		} else {
			try {
				webViewTimeoutValue = Long.parseLong(webViewTimeoutValueStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				webViewTimeoutValue = 0L;
			}
		}

		dmmGamesApiAccessTokenEndpoint = result.get("dmmGamesApiAccessTokenEndpoint");
		// Always empty after construction; this class has no setter for it.
		dummyDownloadApkUrl = "";

		// The match is exact and case-sensitive: 'true' enables it, while 'TRUE' or an absent
		// value leaves it false, unlike isDMMUIWidget.
		String isLoginPlayOnlyStr = result.get("isLoginPlayOnly");
		if(isLoginPlayOnlyStr != null) {
			isLoginPlayOnly = isLoginPlayOnlyStr.equals("true");
		}
	}

	/**
	 * Must be called before a setting is constructed to change which keys the constructor
	 * requires. Because the flag is static, isNotUseNativeImplementation() also changes for
	 * instances already built.
	 */
	public static void enableIsNotUseNativeImplementation() {
		isNotUseNativeImplementation = true;
	}

	/**
	 * ゲーム名を取得します。
	 * 
	 * @return ゲーム名
	 */
	public String getGameName() {
		return gameName;
	}

	/**
	 * Development Modeを取得します。
	 * 
	 * @return Development Mode
	 */
	public String getDevelopmentMode() {
		// Returns 'sandbox' or 'release'; UNKNOWN cannot reach here because the constructor
		// rejects it.
		return developmentMode.settingValue;
	}

	/**
	 * 環境を取得します。
	 * 
	 * @return 環境
	 */
	public String getEnvironment() {
		return environment;
	}

	/**
	 * アプリケーションIDを取得します。
	 * 
	 * @return アプリケーションID
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * ユーザーIDを取得します。
	 * 
	 * @return ユーザーID
	 */
	public String getUserId() {
		// Delegates to DmmSdkCore's settings on every call, so the value can change after this
		// object is built.
		return DmmSdkCore.getSettings().getUserId();
	}

	/**
	 * ユーザーがアダルトか否かを取得します。
	 * 
	 * @return アダルトか否か
	 */
	public boolean isAdult() {
		return DmmSdkCore.getSettings().isAdult();
	}

	/**
	 * UIウィジェットが有効か否かを取得します。
	 * 
	 * @return UIウィジェットが有効か否か
	 */
	public boolean isUIWidget() {
		return isUIWidget;
	}

	/**
	 * テーマカラーを取得します。
	 * 
	 * @return テーマカラー 0:ホワイト、1:ブラック
	 */
	public int getThemeColor() {
		return themeColor;
	}

	/**
	 * この「初回起動」イベントの eventidを取得します。
	 * 
	 * @return eventid 初回起動イベントのイベントID.This is eventid value of this 'first boot' event.
	 */
	public List<Long> getFirstBootEventIds() {
		// Returns the stored list itself, so changes a caller makes are seen by later calls.
		return firstBootEventIds;
	}

	/**
	 * 支払いイベントのイベントIDを取得します。
	 * 
	 * @return 支払いイベントのイベントID
	 */
	public List<Long> getSpendEventIds() {
		return spendEventIds;
	}

	/**
	 * ログインイベントのイベントIDを取得します。
	 * 
	 * @return ログインイベントのイベントID
	 */
	public List<Long> getLoginEventIds() {
		return loginEventIds;
	}

	/**
	 * 非初回起動イベントのイベントIDを取得します。
	 * 
	 * @return 非初回起動イベントのイベントID
	 */
	public List<Long> getBootEventIds() {
		return bootEventIds;
	}

	/**
	 * 任意のID昇格イベントのイベントIDを取得します。
	 * 
	 * @return 任意のID昇格イベントのイベントID
	 */
	public List<Long> getUpgradeEventIds() {
		return upgradeEventIds;
	}

	/**
	 * 新規登録完了イベントのイベントIDを取得します。
	 * 
	 * @return 新規登録完了イベントのイベントID
	 */
	public List<Long> getSignUpEventIds() {
		return signUpEventIds;
	}

	/**
	 * アプリイベント送信用設定が有効化を取得します。
	 * 
	 * @return アプリイベント送信用設定が有効化
	 */
	public boolean isSetAiadEventId() {
		return isSetEventId;
	}

	/**
	 * OAuth Signature Public Keyを取得します。
	 * 
	 * @return OAuth Signature Public Key
	 */
	public String getOauthSignaturePublicKey() {
		return oauthSignaturePublicKey;
	}

	/**
	 * consumerKeyを取得します。
	 * 
	 * @return consumerKey
	 */
	public String getConsumerKey() {
		return this.consumerKey;
	}

	/**
	 * consumerSecretを取得します。
	 * 
	 * @return consumerSecret
	 */
	public String getConsumerSecret() {
		return this.consumerSecret;
	}

	/**
	 * webViewのタイムアウト値を取得します。
	 * 
	 * @return webViewのタイムアウト値
	 */
	public Long getWebViewTimeoutValue() {
		return this.webViewTimeoutValue;
	}

	/**
	 * APIアクセストークンのエンドポイントを取得します。
	 *
	 * @return accessTokenEndPoint
	 */
	public String getDmmGamesApiAccessTokenEndpoint() {
		return this.dmmGamesApiAccessTokenEndpoint;
	}

	public String getDummyDownloadApkUrl() {
		return this.dummyDownloadApkUrl;
	}

	/**
	 * ネイティブ実装を使用しない設定か否かを返します。
	 * 
	 * @return true/false
	 */
	public boolean isNotUseNativeImplementation() {
		return isNotUseNativeImplementation;
	}

	public boolean isLoginPlayOnly(){
		return this.isLoginPlayOnly;
	}

	/**
	 * Walks the pull events once. If the parser starts at START_DOCUMENT, depth becomes 0, the
	 * root element is depth 1 and its direct children are depth 2. Only depth-2 tag names become
	 * keys, and text from deeper elements is stored under the enclosing depth-2 tag.
	 */
	private static Map<String, String> parseXml(XmlPullParser xpp) throws XmlPullParserException, IOException {
		HashMap<String, String> ret = new HashMap<String, String>();

		int current = xpp.getEventType();
		int depth = -1;
		String lastTag = "";

		while (current != XmlPullParser.END_DOCUMENT) {
			switch (current) {
			case XmlPullParser.START_DOCUMENT:
				depth = 0;
				break;

			case XmlPullParser.END_DOCUMENT:
				depth = -1;
				break;

			case XmlPullParser.START_TAG:
				depth++;
				if (depth == 2) {
					lastTag = xpp.getName();
				}
				break;

			case XmlPullParser.END_TAG:
				depth--;
				break;

			case XmlPullParser.TEXT:
				// A repeated key is joined with DELIMITER: two bootEventId elements holding 1 and
				// 2 give "1,2", which splitIdList turns back into [1, 2].
				if (!ret.containsKey(lastTag)) {
					ret.put(lastTag, xpp.getText());
				} else {
					String source = ret.get(lastTag);
					String newText = source + DELIMITER + xpp.getText();
					ret.put(lastTag, newText);
				}
				break;
			}
			current = xpp.next();
		}

		return ret;
	}

	private static final String DELIMITER = ",";

	/**
	 * Empty pieces are skipped, so '1,,2' gives [1, 2] and '' gives []. Pieces are not trimmed, so
	 * '1, 2' throws NumberFormatException. split treats the delimiter as a regex, and ',' matches
	 * a plain comma.
	 */
	private static ArrayList<Long> splitIdList(String rootStr, String delimiter) {
		ArrayList<Long> ids = new ArrayList<Long>();

		if (rootStr == null) {
			return ids;
		}

		String[] splitStr = rootStr.split(delimiter);
		for (int i = 0; i < splitStr.length; i++) {
			if (splitStr[i].length() > 0) {
				ids.add(Long.parseLong(splitStr[i]));
			}
		}
		return ids;
	}

	public String getMainClassName() {
		return this.mainClassName;
	}

    /**
     * Returns the same value as getOauthSignaturePublicKey.
     */
    public String getPublicKey() {
    	return getOauthSignaturePublicKey();
    }

	/**
	 * Pairs each XML mode string with the set of key names used to read the credentials.
	 */
	public enum DevelopmentMode {
		SANDBOX(ApplicationKeyNames.SANDBOX, DEVELOPMENT_MODE_SANDBOX),
		RELEASE(ApplicationKeyNames.RELEASE, DEVELOPMENT_MODE_RELEASE),
		/**
		 * UNKNOWN has null key names and a null setting value; valueFrom never matches it because
		 * equalsIgnoreCase(null) is false.
		 */
		UNKNOWN(null, null);

		private final ApplicationKeyNames keyNames;
		private final String settingValue;

		private DevelopmentMode(ApplicationKeyNames keyNames, String settingValue) {
			this.keyNames = keyNames;
			this.settingValue = settingValue;
		}

		/**
		 * Returns UNKNOWN for null or unmatched input instead of throwing, unlike Enum.valueOf.
		 */
		public static DevelopmentMode valueFrom(String developmentMode) {
			if (developmentMode == null)
				return UNKNOWN;

			for(DevelopmentMode mode : values()) {
				if (developmentMode.equalsIgnoreCase(mode.settingValue))
					return mode;
			}

			return UNKNOWN;
		}
	}

	/**
	 * Private; used only through DevelopmentMode.keyNames in the constructor.
	 */
	private static enum ApplicationKeyNames {
		RELEASE("appId", "consumerKey", "consumerSecret"),
		SANDBOX("appIdSandbox", "consumerKeySandbox", "consumerSecretSandbox");

		private final String appIdKeyName;
		private final String consumerKeyKeyName;
		private final String consumerSecretKeyName;

		private ApplicationKeyNames(String appIdKeyName, String consumerKeyKeyName, String consumerSecretKeyName) {
			this.appIdKeyName = appIdKeyName;
			this.consumerKeyKeyName = consumerKeyKeyName;
			this.consumerSecretKeyName = consumerSecretKeyName;
		}
	}
}
