/*
 * Bridges a Unity game to the native SDK. Unity calls public methods on one instance, which either
 * return settings and login data as JSON built with Gson from small field-only classes, or start
 * activities and answer later. Later answers (WebView results, the recommended-game fetch, toast
 * dismissal) reach Unity through UnitySendMessage on the game object name given to the
 * constructor. Each answer carries the caller's subjectId so Unity can match a reply to its
 * request. WebView listeners are kept per subjectId and registered with the SDK; they are dropped
 * after a result is sent, on destroy, on reuse of the subjectId, or by tearDown.
 */
package com.galratix.asdk.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.TaskEvent;
import com.galratix.asdk.api.TaskEventListener;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.SocialApiEndpointConfig;
import com.galratix.asdk.core.store.DmmApiError;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.store.GetHomeInfoConnection;
import com.galratix.asdk.core.store.GetHomeInfoEntity;
import com.galratix.asdk.core.util.AppStoreUtil;
import com.galratix.asdk.core.util.DmmCommonUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oauth.signpost.OAuthConsumer;

/**
 * Every activity-based method reads UnityPlayer.currentActivity at call time, so a current Unity
 * activity must exist whenever Unity calls in.
 */
public class NativePlugin {
	private static boolean staticInitialized = false;
	private String mUnityGameObjectName;
	/**
	 * Holds at most one listener per subjectId; each entry is also registered with DmmSdk, so
	 * removing one must unregister it as well, as removeWebViewEventListener does.
	 */
	private HashMap<String, TaskEventListener> mWebViewEventListeners =
			new HashMap<String, TaskEventListener>();

	public NativePlugin(String unityGameObjectName) {
		// Native->Unityのメソッド呼び出しはObjectName単位なため保持しておく
		mUnityGameObjectName = unityGameObjectName;
	}

	/**
	 * Unregisters every listener still waiting, so a WebView still open after this call sends
	 * nothing to Unity; the map is cleared after the loop rather than during it, so the iteration
	 * is never modified underneath.
	 */
	public void tearDown() {
		// TaskEventListener を削除する
		for (TaskEventListener listener : mWebViewEventListeners.values()) {
			DmmSdk.unregisterTaskEventListener(listener);
		}
		mWebViewEventListeners.clear();
	}

	public boolean isDmmGamesStoreInstalled() {
		return DmmSdk.hasStore();
	}

	/**
	 * ログイン情報をjsonで返却する
	 * @return json文字列
	 */
	public String getLoginInfoAsJson() {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.userId = DmmSdkCore.getSettings().getUserId();
		loginInfo.exploitId = DmmSdkCore.getSettings().getUniqueId();
		AccessToken accessToken = new AccessToken();
		OAuthConsumer consumer = DmmSdkCore.newDefaultConsumerForRequestApi();
		accessToken.token = consumer.getToken();
		accessToken.tokenSecret = consumer.getTokenSecret();
		loginInfo.accessToken = accessToken;
		SecurityToken securityToken = new SecurityToken();
		securityToken.token = DmmSdkCore.getSettings().getSt();
		// The timestamp is the moment this method ran, not a time read from the stored settings.
		securityToken.dateTime = new Date();
		loginInfo.securityToken = securityToken;
		// Gson names JSON keys after the fields of LoginInfo and its nested classes and leaves out
		// null fields, so renaming a field changes what Unity has to parse.
		return new Gson().toJson(loginInfo);
	}

	/**
	 * SDKで使用しているパラメータをjson文字列で返却する
	 * @return json文字列
	 */
	public String getSdkSettingsAsJson() {
		SdkSettings sdkSettings = new SdkSettings();
		sdkSettings.appId = DmmSdk.getSettings().getAppId();
		sdkSettings.gameName = DmmSdk.getSettings().getGameName();
		sdkSettings.developmentMode = DmmSdk.getSettings().getDevelopmentMode();
		// Consumer key and secret are read from a consumer built for this call.
		OAuthConsumer consumer = DmmSdkCore.newDefaultConsumerForRequestApi();
		sdkSettings.consumerKey = consumer.getConsumerKey();
		sdkSettings.consumerSecret = consumer.getConsumerSecret();
		sdkSettings.environment = DmmSdk.getSettings().getEnvironment();
		sdkSettings.oauthSignaturePublicKey =
				DmmSdk.getSettings().getOauthSignaturePublicKey();
		return new Gson().toJson(sdkSettings);
	}

	/**
	 * ソーシャルAPIの情報をjson文字列で取得する。
	 * @return json文字列
	 */
	public String getSocialApiInfoAsJson() {
		SocialApiInfo socialApiInfo = new SocialApiInfo();
		socialApiInfo.adult = DmmSdkCore.getSettings().isAdult();
		SocialApiEndpointConfig endpoint = DmmSdkCore.getSocialApiEndpoints();
		socialApiInfo.scheme = endpoint.getScheme();
		socialApiInfo.host = endpoint.getHost();
		socialApiInfo.endpoint = endpoint.getEndpoint();
		return new Gson().toJson(socialApiInfo);
	}

	/**
	 * コミュニティ情報をjson文字列で取得する。
	 * @return json文字列
	 */
	public String getCommunityInfoAsJson() {
		CommunityInfo info = new CommunityInfo();
		// available is true only when a community endpoint is configured; otherwise title stays
		// null and Gson omits it, so the JSON holds only available set to false.
		info.available = !DmmCommonUtil.isEmpty(
				DmmSdkCore.getPortalAppEndpoints().getCommunity());
		if (info.available) {
			info.title = DmmSdkCore.getWebViewTitleConfig().getCommunity();
		}
		return new Gson().toJson(info);
	}

	/**
	 * ゲームストアを起動する。
	 */
	public void openGameStore() {
		launchGameStore("com.galratix.app.store.activity.MainActivity");
	}

	/**
	 * マイゲーム一覧画面を起動する。
	 */
	public void openMyGames() {
		launchGameStore("com.galratix.app.store.activity.MyAppActivity");
	}

	/**
	 * お知らせ一覧を起動する。
	 */
	public void openInformation() {
		launchGameStore("com.galratix.app.store.activity.AnnouncementListActivity");
	}

	/**
	 * 利用規約をブラウザにて表示する。
	 */
	public void openTermsOfService() {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(DmmSdkCore.getPortalAppEndpoints().getRule()));
		// The rule endpoint is opened with a plain VIEW intent, so whichever app handles that URI
		// shows it.
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Opens the named activity inside the store app when the store package is found. Otherwise the
	 * same intent becomes a VIEW of the download page, the adult or general page being picked by
	 * the adult setting. Both paths end in the single startActivity below.
	 */
	private void launchGameStore(String activityName) {
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent();
		// getStoreAppPackageInfo is called only for its NameNotFoundException, which signals a
		// missing store; its return value is not used.
		try {
			// ストアがインストールされているかチェック
			AppStoreUtil.getStoreAppPackageInfo(activity);
			// ストアの起動インテントを設定。
			intent.setComponent(new ComponentName("com.galratix.app.store", activityName));
			// The store receives the adult setting under the extrakeyIsAdult key.
			intent.putExtra("extrakeyIsAdult", DmmSdkCore.getSettings().isAdult());
		} catch (PackageManager.NameNotFoundException e) {
			// ストアがインストールされていなければ、ストアのダウンロードページを開く。
			intent.setAction(Intent.ACTION_VIEW);
			if (DmmSdkCore.getSettings().isAdult()) {
				intent.setData(Uri.parse("http://www.store-adult.example/app/-/appstore/download/"));
			} else {
				intent.setData(Uri.parse("http://www.store.example/app/-/appstore/download/"));
			}
		}
		activity.startActivity(intent);
	}

	/**
	 * おすすめゲームの紹介画面をストア内で開く。
	 * @param appId アプリケーションID
	 */
	public void openRecommendedGame(String appId) {
		// Follows launchGameStore's pattern, but with a store deep-link URI plus the app id under
		// extrakeyAppId instead of an explicit component.
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent();
		try {
			// ストアがインストールされているかチェック
			AppStoreUtil.getStoreAppPackageInfo(activity);
			// ストアの起動インテントを設定。
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("dmmgamestore://netgame"));
			intent.putExtra("extrakeyAppId", appId);
			intent.putExtra("extrakeyIsAdult", DmmSdkCore.getSettings().isAdult());
		} catch (PackageManager.NameNotFoundException e) {
			// ストアがインストールされていなければ、ストアのダウンロードページを開く。
			intent.setAction(Intent.ACTION_VIEW);
			if (DmmSdkCore.getSettings().isAdult()) {
				intent.setData(Uri.parse("http://www.store-adult.example/app/-/appstore/download/"));
			} else {
				intent.setData(Uri.parse("http://www.store.example/app/-/appstore/download/"));
			}
		}
		activity.startActivity(intent);
	}

	/**
	 * コミュニティを開く。
	 */
	public void openCommunity() {
		// With no community endpoint this returns without starting anything, consistent with
		// available being false in getCommunityInfoAsJson.
		if (DmmCommonUtil.isEmpty(DmmSdkCore.getPortalAppEndpoints().getCommunity())) {
			return;
		}
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(DmmSdkCore.getPortalAppEndpoints().getCommunity()));
		activity.startActivity(intent);
	}

	/**
	 * WebViewを開く。WebViewがクローズされると、イベントが発行される。
	 *
	 * @param page 開くWebViewのページ番号
	 * @param argument WebViewに渡すURL（nullの場合は渡さない）
	 * @param subjectId 処理を識別するための文字列
	 */
	public void openWebView(final int page, final String argument, final String subjectId) {

		// WebViewが出力するイベントに対応するイベントリスナーを作成する。
		TaskEventListener listener = new TaskEventListener() {
			// Runs for every SDK task event while registered, not only for this WebView, so the
			// page check below filters out events from other dialogs.
			@Override
			public void onEvent(TaskEvent event) {
				// イベント種別
				int kind;

				// Close, cancel, error and success become a result kind. EVENT_DESTROY (closed)
				// only unregisters and sends nothing to Unity. Any other type is ignored, and the
				// listener stays registered.
				switch (event.getEventType()) {
				case TaskEvent.EVENT_CLOSE:
					kind = WebViewEventKind.SUCCEEDED;
					break;
				case TaskEvent.EVENT_CANCEL:
					kind = WebViewEventKind.CANCELLED;
					break;
				case TaskEvent.EVENT_ERROR:
					kind = WebViewEventKind.FAILED;
					break;
				case TaskEvent.EVENT_DESTROY:
					// WebViewが閉じられたため、イベントリスナーを削除する。
					removeWebViewEventListener(subjectId);
					return;
				case TaskEvent.EVENT_SUCCESS:
					kind = WebViewEventKind.REGISTER_PROFILE_SUCCESS;
					break;
				default:
					return;
				}

				// 開いたページ種別と、イベントが対応するページ種別が一致する場合のみ通知する。
				int openedPage = page;
				// イベントが対応するページ種別
				int eventPage;
				int classType = event.getClassType();
				// Events of CLASS_REGISTER_PROFILE always count as page 9, and a WebView opened as
				// page 1 is also treated as page 9. So these events reach a listener opened with
				// page 1 or page 9.
				if (classType == TaskEvent.CLASS_REGISTER_PROFILE) {
					// CLASS_REGISTER_PROFILE のイベントは、ページ1で開いた場合もページ9として扱う。
					if (openedPage == 1) {
						openedPage = 9;
					}
					eventPage = 9;
				} else {
					switch (classType) {
					case TaskEvent.CLASS_PROFILE_DIALOG:
						eventPage = 1;
						break;
					case TaskEvent.CLASS_INVITE_DIALOG:
						eventPage = 5;
						break;
					case TaskEvent.CLASS_PAYMENT_DIALOG:
						eventPage = 6;
						break;
					case TaskEvent.CLASS_SETTING_DIALOG:
						eventPage = 4;
						break;
					case TaskEvent.CLASS_SUPPORT_DIALOG:
						eventPage = 2;
						break;
					case TaskEvent.CLASS_INQUIRY_DIALOG:
						eventPage = 3;
						break;
					case TaskEvent.CLASS_POINT_DIALOG:
						eventPage = 7;
						break;
					default:
						return;
					}
				}
				// Example: opened with page 5, a CLASS_INVITE_DIALOG event gives eventPage 5 and
				// is delivered. The same event for a WebView opened with page 2 is dropped here,
				// and the listener stays registered for a later matching event.
				if (openedPage != eventPage) {
					return;
				}

				WebViewEvent webViewEvent = new WebViewEvent();
				webViewEvent.kind = kind;
				// WebViewの結果をイベントのプロパティにセットする。
				Object result = event.getParameters().get(TaskEvent.KEY_RESULT);
				// A String result goes to value, and a Collection goes to values as the toString
				// of each element. Any other type leaves both null, so Gson omits them.
				if (result instanceof String) {
					webViewEvent.value = (String)result;
				} else if (result instanceof Collection) {
					List<String> values = new ArrayList<String>();
					for (Object obj : (List)result) {
						values.add(obj.toString());
					}
					webViewEvent.values = values;
				}
				Exception exception = (Exception)event.getParameters().get(TaskEvent.KEY_EXCEPTION);
				// message stays null when the event carries no exception, and is then omitted from
				// the JSON.
				webViewEvent.message = (exception != null) ? exception.getMessage() : null;

				WebViewResult webViewResult = new WebViewResult();
				webViewResult.subjectId = subjectId;
				// After the message below is sent, the listener unregisters itself and drops its
				// map entry.
				webViewResult.webViewEvent = webViewEvent;

				// WebViewからイベントが出力されたことを、gameObjectNameのOnWebViewResultメソッドを呼ぶことによって通知する。
				// その際、引数はjson.
				UnityPlayer.UnitySendMessage(
						mUnityGameObjectName,
						"OnWebViewResult",
						new Gson().toJson(webViewResult)
				);
				// 通知が済んだため、イベントリスナーを削除する。
				removeWebViewEventListener(subjectId);
			}
		};

		// イベントリスナーを登録する。
		// A repeated subjectId first unregisters the listener it had, which the map then forgets.
		removeWebViewEventListener(subjectId);
		mWebViewEventListeners.put(subjectId, listener);
		// The listener is registered before the activity starts, so an event raised while the
		// WebView is opening is not missed.
		DmmSdk.registerTaskEventListener(listener);

		// WebView起動。
		Context context = UnityPlayer.currentActivity;
		// The page number is always passed; the URL extra is added only when argument is non-null,
		// matching the documented null case.
		Intent intent = new Intent(context, DmmWebViewActivity.class);
		intent.putExtra(DmmWebViewActivity.EXTRA_PAGE, page);
		if (argument != null) {
			intent.putExtra(DmmWebViewActivity.EXTRA_URL, argument);
		}
		context.startActivity(intent);
	}

	/**
	 * WebViewClose時のイベント削除処理
	 *
	 * @param subjectId 処理を識別するための文字列
	 */
	private void removeWebViewEventListener(String subjectId) {
		// An unknown subjectId is a no-op, so a second removal, such as EVENT_DESTROY arriving
		// after a result was already sent, does nothing.
		if (!mWebViewEventListeners.containsKey(subjectId)) {
			return;
		}
		DmmSdk.unregisterTaskEventListener(mWebViewEventListeners.get(subjectId));
		mWebViewEventListeners.remove(subjectId);
	}

	/**
	 * おすすめゲーム一覧を取得する。
	 */
	public void getRecommendedGames(final String subjectId) {

		Activity activity = UnityPlayer.currentActivity;
		HashMap<String, String> parameters = new HashMap<String, String>();
		// The adult setting is sent to the API as the string "1" or "0".
		parameters.put("is_adult", DmmSdkCore.getSettings().isAdult() ? "1" : "0");

		GetHomeInfoConnection<GetHomeInfoEntity> connection = new GetHomeInfoConnection<GetHomeInfoEntity>(
				activity,
				parameters,
				GetHomeInfoEntity.class,
				new DmmListener<GetHomeInfoEntity>() {
					public void onResponse(GetHomeInfoEntity response) {
						GetHomeInfoEntity.Data data = response.getData();
						// When the response has no data, nothing is sent to Unity, so that
						// subjectId gets no OnGetRecommendedGamesResult at all.
						if (data != null) {
							GetRecommendedGamesResult result = new GetRecommendedGamesResult();
							result.subjectId = subjectId;
							result.isError = false;
							result.games = new ArrayList<RecommendedGame>();

							for (GetHomeInfoEntity.FreeApplication application : data.getFreeRecommended().getList()) {
								// Entries that are not Android apps, and the running game's own
								// app id, are skipped. Example: three entries where one is
								// browser-only and one has this game's id yield a single game.
								// Every sent game therefore has isAndroidApp true.
								if (!application.isAndroidApp() || DmmSdk.getSettings().getAppId().equals(application.getAppId())) {
									continue;
								}
								RecommendedGame game = new RecommendedGame();
								game.appId = application.getAppId();
								game.title = application.getTitle();
								game.imageUrl = application.getImageUrl();
								game.isNew = application.isNew();
								game.isAndroidApp = application.isAndroidApp();
								game.isBrowserGame = application.isBrowserGame();
								result.games.add(game);
							}

							UnityPlayer.UnitySendMessage(mUnityGameObjectName,
									"OnGetRecommendedGamesResult",
									new Gson().toJson(result));
						}
					}

					// Both error paths send the same shape: isError true and games null, which
					// Gson omits.
					public void onErrorResponse(DmmApiError error) {
						GetRecommendedGamesResult result = new GetRecommendedGamesResult();
						result.subjectId = subjectId;
						result.isError = true;
						UnityPlayer.UnitySendMessage(mUnityGameObjectName,
								"OnGetRecommendedGamesResult",
								new Gson().toJson(result));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						GetRecommendedGamesResult result = new GetRecommendedGamesResult();
						result.subjectId = subjectId;
						result.isError = true;
						UnityPlayer.UnitySendMessage(mUnityGameObjectName,
								"OnGetRecommendedGamesResult",
								new Gson().toJson(result));
					}
				});
		// Only starts the request; this method returns at once, and one of the three callbacks
		// above answers later.
		connection.connection();

	}

	/**
	 * Toastを開く。
	 *
	 * @param message 表示するメッセージ。
	 * @param subjectId 処理を識別するための文字列
	 */
	public void showToast(final String message, final String subjectId) {
		// UIスレッドでメッセージを表示する。
		final Activity activity = UnityPlayer.currentActivity;
		// Toast work is posted to the UI thread; runOnUiThread runs it immediately if the caller
		// is already on that thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
				// Toastのビューをラップし、画面から外れたことを検知する。
				new FrameLayout(activity) {
					{
						// The anonymous FrameLayout takes the toast's own view as its child and
						// becomes the toast's view, so its onDetachedFromWindow fires when the
						// toast leaves the screen. It is set up before show() so the wrapper is
						// what gets displayed.
						this.addView(toast.getView());
						toast.setView(this);
					}
					@Override
					protected void onDetachedFromWindow() {
						// The detach is the only signal used for dismissal; OnShowToastResult
						// carries just the subjectId.
						super.onDetachedFromWindow();
						// Toastが消えたことを、gameObjectNameのOnShowToastResultメソッドを呼ぶことによって通知する。
						// その際、引数はjson.
						ShowToastResult showToastResult = new ShowToastResult();
						showToastResult.subjectId = subjectId;
						UnityPlayer.UnitySendMessage(
								mUnityGameObjectName,
								"OnShowToastResult",
								new Gson().toJson(showToastResult)
						);
					}
				};
				toast.show();
			}
		});
	}

	/**
	 * 再起動を行う。
	 */
	public void reboot() {
		// The launch intent of this package is wrapped in a PendingIntent with request code 0;
		// FLAG_CANCEL_CURRENT replaces any earlier one with that code before the new one is
		// created.
		Activity activity = UnityPlayer.currentActivity;
		// 現在動作しているActivityを破棄して、起動時に指定されたActivityを起動する。

		PendingIntent pendingIntent = PendingIntent.getActivity(
				activity,
				0,
				activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		// AlarmManagerの利用
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// The RTC alarm fires 100 ms of wall-clock time later and starts the launch activity again
		// after this process is gone.
		alarmManager.set(
				AlarmManager.RTC,
				(System.currentTimeMillis() + 100),
				pendingIntent
		);
		// The process ends here, so nothing after this call runs; the restart depends entirely on
		// the alarm set above.
		System.exit(0);
	}

	// SDK初期化等行う必要のある準備
	public void setUp() {}


	/**
	 * These nested classes exist only as Gson shapes; each field name is a JSON key Unity reads.
	 */
	private static class LoginInfo {
		public String userId;
		public String exploitId;
		public AccessToken accessToken;
		public SecurityToken securityToken;
	}

	private static class AccessToken {
		public String token;
		public String tokenSecret;
	}

	private static class SecurityToken {
		public String token;
		public Date dateTime;
	}

	private static class SocialApiInfo {
		public boolean adult;
		public String scheme;
		public String host;
		public String endpoint;
	}

	private static class SdkSettings {
		public String appId;
		public String gameName;
		public String developmentMode;
		public String consumerKey;
		public String consumerSecret;
		public String environment;
		public String oauthSignaturePublicKey;
	}

	private static class CommunityInfo {
		public boolean available;
		public String title;
	}

	private static class WebViewResult {
		public String subjectId;
		public WebViewEvent webViewEvent;
	}

	/**
	 * The fields are package-private, but Gson serializes them anyway, so they appear in
	 * OnWebViewResult under these names.
	 */
	private static class WebViewEvent {
		int kind;
		String value;
		List<String> values;
		String message;
	}

	/**
	 * These numbers are sent to Unity as the plain int kind, so changing one changes how Unity
	 * reads every WebView result.
	 */
	private static class WebViewEventKind {
		/** 成功 */
		public static final int SUCCEEDED = 1;
		/** エラー */
		public static final int FAILED = 2;
		/** キャンセル */
		public static final int CANCELLED = 3;
		/*プロフィール登録成功 */
		public static final int REGISTER_PROFILE_SUCCESS = 4;
	}

	private static class RecommendedGame {
		public String appId;
		public String title;
		public String imageUrl;
		public boolean isNew;
		public boolean isAndroidApp;
		public boolean isBrowserGame;
	}

	private static class GetRecommendedGamesResult {
		public String subjectId;
		public boolean isError;
		/**
		 * Left null on error, so the JSON then carries only subjectId and isError.
		 */
		public ArrayList<RecommendedGame> games;
	}

	private static class ShowToastResult {
		public String subjectId;
	}

}
