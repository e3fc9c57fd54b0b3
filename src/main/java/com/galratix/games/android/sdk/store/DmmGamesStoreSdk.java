/*
 * Keeps one process-wide store SDK object, built once from settings and reached through
 * getInstance, which returns null until a createInstance call succeeds. The constructor sets the
 * HTTP user agent and store web API endpoint, sends an init usage log, builds the OAuth consumers,
 * picks the sandbox or production API endpoint, starts a single-thread executor, prepares the ad
 * SDK wrapper and registers the user ID callback with the web view activity. After that,
 * package-private setters fill in session state (unique ID, secure ID, config, tokens, user ID),
 * which isInitialized, isAdult, openPaymentView and sendSpendEvent then read.
 */
package com.galratix.games.android.sdk.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galratix.games.android.log.DmmGamesLogUserId;
import com.galratix.games.android.marketing.AiADSdk;
import com.galratix.games.android.marketing.impl.AiADSdkForProductionRelease;
import com.galratix.games.android.marketing.impl.EmptyAiADSdk;
import com.galratix.games.android.menu.DmmGamesAndroidMenu;
import com.galratix.games.android.sdk.endpoint.ApiEndpoint;
import com.galratix.games.android.sdk.endpoint.ApiEndpointRegistry;
import com.galratix.games.android.sdk.store.error.DmmGamesStoreSdkInitializeException;
import com.galratix.games.android.sdk.store.internal.R;
import com.galratix.games.android.webview.DmmGamesSetUserIdCallback;
import com.galratix.games.android.webview.DmmGamesWebViewActivity;
import com.galratix.games.api.mobile.MobileApi;
import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.api.opensocial.DmmGamesPaymentApi;
import com.galratix.games.api.opensocial.oauth.DmmOpenSocialApiOAuthConsumer;
import com.galratix.games.api.store.StoreWebApiEndpoint;
import com.galratix.games.http.DmmGamesHttp;
import com.galratix.games.log.Log;
import com.galratix.games.log.usage.UsageLogSender;
import com.galratix.games.sdk.setting.DevelopmentMode;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;
import com.galratix.games.sdk.setting.Environment;
import com.galratix.games.sdk.setting.legacy.DmmGamesGamesSdkLegacySettings;
import com.galratix.games.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DMM GAMES Store SDKの機能呼び出し用クラス.
 */
public class DmmGamesStoreSdk {

    /**
     * UserAgentのフォーマット.
     */
    private static final String USER_AGENT_FORMAT =
            "DMM GAMES Android SDK/%s (Android API %s) (Model : %s)";

    /**
     * Volatile so that getInstance, which is not synchronized, sees the object written inside the
     * synchronized createInstance methods.
     */
    private static volatile DmmGamesStoreSdk instance;

    /**
     * 設定を格納.
     */
    private DmmGamesSdkSetting settings;
    /**
     * The consumer that isInitialized checks for three-legged state; consumerWithoutOAuthToken is
     * a clone taken right after this one is built in the constructor.
     */
    private DmmOpenSocialApiOAuthConsumer consumer;
    private DmmOpenSocialApiOAuthConsumer consumerWithoutOAuthToken;
    /**
     * 各種通信に利用するエンドポイント.
     */
    private ApiEndpoint endpoint;
    /**
     * 非同期処理で利用.<br>
     * 現在はシングルスレッド.
     */
    private ExecutorService executor;
    /**
     * AdSdkラッパー.
     */
    private AiADSdk aiADSdk;
    /**
     * Session values below stay null until their package-private setters are called after
     * construction.
     */
    private String uniqueId;
    private String secureId;
    private ConfigGet.Entry configEntry;
    private DmmGamesAndroidMenu menu;
    private String accessToken;
    private String openId;
    /**
     * ユーザIDを設定するためのコールバック.
     */
    private DmmGamesSetUserIdCallback setUserIdCallback =
            new DmmGamesSetUserIdCallback() {

                // Called by DmmGamesWebViewActivity once it has been registered in the
                // constructor.
                @Override
                public void onSetUserId(String userId) {
                    // Guards against a call before aiADSdk is assigned; the constructor assigns it
                    // before registering this callback.
                    if (aiADSdk == null) {
                        return;
                    }
                    // Reports the user ID from the web view as a signup to whichever ad SDK
                    // implementation was chosen.
                    aiADSdk.signup(userId);
                }
            };
    /**
     * このSDKタイプ
     */
    private final String sdkType;
    /**
     * Set through setUserId and returned by getDmmGamesId; sendSpendEvent does nothing while it is
     * null.
     */
    private String userId;

    /**
     * 与えられた文字列をASCIIにエンコードします<br>
     * サニタイズ済みの文字列を作るために必要<br>
     * 実機のモデル名などで発生(文字化け耐性)
     *
     * @param str ASCIIエンコードするもとの文字列
     * @return ascii文字のみの文字列
     */
    private String convertToAscii(String str) {

        // Null becomes an empty string, so the user agent gets a blank field instead of the text
        // "null".
        if (str == null) {
            return "";
        }
        // Encoding to US-ASCII replaces each character it cannot map with the charset's
        // replacement byte '?', so a model name "Pixel é" becomes "Pixel ?".
        byte[] ptext = str.getBytes(StandardCharsets.US_ASCII);

        return new String(ptext, StandardCharsets.US_ASCII);

    }

    private DmmGamesStoreSdk(final Context context, final DmmGamesSdkSetting settings, final String
            sdkType) {
        // The user agent is set before the init usage log is sent and before any API object is
        // built.
        setDefaultUserAgent();
        Log.debug().println("########## SDK Version : " + settings.getSdkVersion() + " ##########");
        printDebugSettings(settings);

        this.settings = settings;
        // Must follow the assignment above, because setStoreWebApiEndpoint reads this.settings.
        setStoreWebApiEndpoint();

        // 利用ログ出力を行う
        String userIdForLog = DmmGamesLogUserId.getUserIdForLog(context);
        UsageLogSender.sendInitLog(userIdForLog, settings.getAppId(),
                settings.getSdkVersion(), sdkType, isSandbox(),
                settings.getEnvironment().name());

        consumer = new DmmOpenSocialApiOAuthConsumer(settings.getConsumerKey(), settings
                .getConsumerSecret());
        // Cloned before any token can be set on consumer, keeping a consumer as it was at
        // construction.
        consumerWithoutOAuthToken = consumer.clone();
        // Only SANDBOX selects the sandbox endpoint; every other development mode gets production.
        endpoint = settings.getDevelopmentMode() == DevelopmentMode.SANDBOX
                ? ApiEndpointRegistry.SANDBOX.newInstance()
                : ApiEndpointRegistry.PRODUCTION.newInstance();
        // The same endpoint object is shared with MobileApi and later extended by setConfigEntry.
        MobileApi.setEndpoint(endpoint);
        executor = Executors.newSingleThreadExecutor();
        this.aiADSdk = createAiADSdk(settings);
        // Given the application context, so the ad SDK does not hold the caller's context.
        aiADSdk.init(context.getApplicationContext(), settings);
        // Assigned last; getSdkVersion prefixes the version with this value.
        this.sdkType = sdkType;

        DmmGamesWebViewActivity.setSetUserIdCallback(setUserIdCallback);
    }

    private static AiADSdk createAiADSdk(DmmGamesSdkSetting settings) {
        // Production builds with all four event ID lists filled get the real ad SDK; any other
        // case gets the empty one.
        return isEnableAiADSdk(settings) ? new AiADSdkForProductionRelease()
                                         : new EmptyAiADSdk();
    }

    /**
     * desc アプリケーションのライフサイクル中、一度だけ呼び出してください.
     *
     * @param context     Context.
     * @param settingsRes 設定ファイルのリソースID.
     */
    public static synchronized void createInstance(final Context context, final int settingsRes) {
        // A second call returns silently, even with a different resource ID, so the first settings
        // win.
        if (instance != null) {
            return;
        }
        try {
            // Reads the settings from the given resource ID.
            DmmGamesGamesSdkLegacySettings setting = new DmmGamesGamesSdkLegacySettings(context,
                    settingsRes);
            // Sets the SDK type to the name of the NATIVE usage log type.
            instance = new DmmGamesStoreSdk(context, setting, UsageLogSender.Type.NATIVE.name());
        } catch (Throwable e) {
            // Any Throwable, Errors included, is wrapped; instance stays null, so a later call can
            // try again.
            throw new DmmGamesStoreSdkInitializeException(e);
        }
    }

    /**
     * @param context   Context.
     * @param setting   DmmGamesSdkSetting.
     * @param engineKey Game Engine.
     */
    public static synchronized void createInstance(final Context context, final DmmGamesSdkSetting setting, final String engineKey) {
        // As in the resource-based overload, only the first successful call takes effect.
        if (instance != null) {
            return;
        }
        try {
            // The engine key is stored as sdkType and is sent in the init usage log.
            instance = new DmmGamesStoreSdk(context, setting, engineKey);
        } catch (Throwable e) {
            throw new DmmGamesStoreSdkInitializeException(e);
        }
    }

    /**
     * イベントIDの配列の表示用文字列を取得.
     *
     * @param eventIds イベントIDの配列.
     * @return イベントIDの配列の表示用文字列.
     */
    public static String getEventIdsString(List<Long> eventIds) {
        // Null and an empty list both give "[ ]"; null entries are skipped, so [1, null, 2] gives
        // "[ 1, 2, ]" with the trailing separator kept.
        if (eventIds == null) {
            return "[ ]";
        }
        StringBuilder builder = new StringBuilder("[ ");
        for (Long eventId : eventIds) {
            if (eventId == null) {
                continue;
            }
            builder.append(eventId);
            builder.append(", ");
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * インスタンス取得.
     *
     * @return インスタンス.
     */
    public static DmmGamesStoreSdk getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        if (getInstance() != null && getInstance().getSettings() != null) {
            return getInstance().sdkType + " " + getInstance().getSettings().getSdkVersion();
        } else {
            // Falls back to the bare version string when no object exists or it has no settings.
            return "1.2.0";
        }
    }

    private static boolean isEnableAiADSdk(DmmGamesSdkSetting setting) {
        // Sandbox mode always disables the ad SDK, whatever event IDs are configured.
        if (setting.getDevelopmentMode() == DevelopmentMode.SANDBOX) {
            return false;
        }
        // All four lists must be non-null and non-empty; an empty spend list alone is enough to
        // pick EmptyAiADSdk.
        return isNotEmptyEventIds(setting.getFirstBootEventIds())
            && isNotEmptyEventIds(setting.getBootEventIds())
            && isNotEmptyEventIds(setting.getSignupEventIds())
            && isNotEmptyEventIds(setting.getSpendEventIds());
    }

    private static boolean isNotEmptyEventIds(List<Long> eventIds) {
        return eventIds != null && eventIds.size() > 0;
    }

    /**
     * Debug-only dump of the settings, with the consumer secret masked as "****".
     */
    private static void printDebugSettings(DmmGamesSdkSetting setting) {
        if (setting == null) {
            Log.debug().println("##### Setting is null #####");
            return;
        }
        Log.debug().println("##############");
        // consumerSecretはログに出さない
        Log.debug().println("Settings {" + "\n\t" + "appId = " + "\""
                            + setting.getAppId() + "\"" + "\n\t" + "consumerKey = " + "\""
                            + setting.getConsumerKey() + "\"" + "\n\t" + "consumerSecret = "
                            + "\""
                            + "****" + "\"" + "\n\t" + "developmentMode = "
                            + "\""
                            + setting.getDevelopmentMode().name() + "\"" + "\n\t"
                            + "environment = "
                            + "\"" + setting.getEnvironment().name() + "\"" + "\n\t"
                            + "gameName = "
                            + "\"" + setting.getGameName() + "\n\t" + "mainActivityName = " + "\""
                            + setting.getMainActivityName() + "\"" + "\n\t" + "oauthSignaturePublicKey = "
                            + "\""
                            + setting.getOauthSignaturePublicKey() + "\"" + "\n\t" + "webViewTimeoutMillis = "
                            + "\""
                            + setting.getWebViewTimeoutMillis() + "\"" + "\n\t" + "firstBootEventIds = "
                            + "\""
                            + getEventIdsString(setting.getFirstBootEventIds()) + "\"" + "\n\t" + "bootEventIds = "
                            + "\""
                            + getEventIdsString(setting.getBootEventIds()) + "\"" + "\n\t" + "signupEventIds = "
                            + "\""
                            + getEventIdsString(setting.getSignupEventIds()) + "\"" + "\n\t" + "spendEventIds = "
                            + "\""
                            + getEventIdsString(setting.getSpendEventIds()) + "\"" + "\n" + '}');
        Log.debug().println("##############");
    }

    /**
     * UserAgent ヘッダーをセットします.
     * SDKのバージョンとAndroid APIレベル、端末のモデル名
     */
    private void setDefaultUserAgent() {

        // Catches any Throwable and falls back to a user agent with empty API level and model
        // fields.
        try {

            //実機のモデル名などをASCIIのみの文字列にする(文字化けを避ける)
            String sdkVersion = convertToAscii(Integer.toString(Build.VERSION.SDK_INT));
            String modelName = convertToAscii(Build.MODEL);

            // Locale.ENGLISH keeps formatting fixed regardless of device locale; the version here
            // is the same literal getSdkVersion falls back to.
            String userAgent = String.format(Locale.ENGLISH, USER_AGENT_FORMAT, "1.2.0",
                    sdkVersion, modelName);
            // The formatted string is passed through convertToAscii again, so the header holds
            // only ASCII characters.
            DmmGamesHttp.setUserAgent(convertToAscii(userAgent));
        } catch (Throwable e) {
            e.printStackTrace(Log.err());
            String userAgent = String.format(Locale.ENGLISH, USER_AGENT_FORMAT, "1.2.0", "", "");
            DmmGamesHttp.setUserAgent(userAgent);
        }
    }

    private void setStoreWebApiEndpoint() {
        // STAGING maps to STAGING and DEVELOPMENT to DEVELOP; any other environment, null
        // included, stays PRODUCTION.
        StoreWebApiEndpoint.Endpoint endpoint = StoreWebApiEndpoint.Endpoint.PRODUCTION;
        Environment environment = settings.getEnvironment();
        if (environment == Environment.STAGING) {
            endpoint = StoreWebApiEndpoint.Endpoint.STAGING;
        } else if (environment == Environment.DEVELOPMENT) {
            endpoint = StoreWebApiEndpoint.Endpoint.DEVELOP;
        }
        StoreWebApiEndpoint.setEndpoint(endpoint);
    }

    public String getAccessToken() {
        return accessToken;
    }

    AiADSdk getAiADSdk() {
        return aiADSdk;
    }

    ConfigGet.Entry getConfig() {
        return configEntry;
    }

    public DmmOpenSocialApiOAuthConsumer getConsumer() {
        return consumer;
    }

    public DmmOpenSocialApiOAuthConsumer getConsumerWithoutOAuthToken() {
        return consumerWithoutOAuthToken;
    }

    public DevelopmentMode getDevelopmentMode() {
        return settings.getDevelopmentMode();
    }

    public String getDmmGamesId() {
        return userId;
    }

    public ApiEndpoint getEndpoint() {
        return endpoint;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * @return instance.
     */
    public DmmGamesAndroidMenu getMenu() {
        return menu;
    }

    public String getOpenId() {
        return openId;
    }

    String getSecureId() {
        return secureId;
    }

    public DmmGamesSdkSetting getSettings() {
        return settings;
    }

    String getUniqueId() {
        return uniqueId;
    }

    public boolean isAdult() {
        // Reports not adult until a config entry has been set.
        if (configEntry == null) {
            return false;
        }
        // Only the ADULT site value counts as adult.
        return configEntry.getSite() == ConfigGet.Site.ADULT;
    }

    public boolean isInitialized() {
        // True only after both IDs are non-empty and the consumer has become three-legged; before
        // the setters run, this is false.
        return !StringUtil.isEmpty(uniqueId) && !StringUtil.isEmpty(secureId)
               && consumer.is3LeggedConsumer();
    }

    public boolean isSandbox() {
        return settings.getDevelopmentMode() == DevelopmentMode.SANDBOX;
    }

    /**
     * 決済用のWebViewを表示.
     *
     * @param from        Activity.
     * @param requestCode requestCode.
     * @param data        Model.
     */
    public void openPaymentView(Activity from, int requestCode, DmmGamesPaymentApi.Response.Model data) {
        // The web view gets the transaction URL, development mode, both session IDs, a title and
        // the timeout as extras.
        Intent intent = new Intent(from, DmmGamesWebViewActivity.class);
        intent.putExtra("bundlePageUrl", data.getTransactionUrl());
        intent.putExtra("bundleDevelopmentMode", settings
                .getDevelopmentMode().name());
        intent.putExtra("bundleUniqueId", uniqueId);
        intent.putExtra("bundleSecureId", secureId);
        // The title comes from this package's own string resources.
        intent.putExtra("bundlePageTitle", from.getString(R.string
                .webview_title_payment));

        intent.putExtra("bundleTimeoutMillis", settings
                .getWebViewTimeoutMillis());
        // The result returns to the caller's onActivityResult under the given requestCode.
        from.startActivityForResult(intent, requestCode);
    }

    public void sendSpendEvent(double amount) {
        // Spend events are dropped until a user ID has been set.
        if (userId == null || aiADSdk == null) {
            return;
        }
        aiADSdk.spend(userId, amount);
    }

    void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    void setConfigEntry(final ConfigGet.Entry config) {
        this.configEntry = config;
        // config must not be null, since its social API value is read at once to build the social
        // API endpoint on the shared endpoint.
        endpoint.createSocialApiEndpoint(config.getSocialApi());
    }

    void setMenu(final DmmGamesAndroidMenu menu) {
        this.menu = menu;
    }

    void setOpenId(final String openId) {
        this.openId = openId;
    }

    void setSecureId(final String sId) {
        this.secureId = sId;
    }

    void setUniqueId(final String uId) {
        this.uniqueId = uId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

}
