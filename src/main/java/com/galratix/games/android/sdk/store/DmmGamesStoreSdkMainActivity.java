/*
 * Runs the startup sequence on a logo screen before handing over to the host app's main activity:
 * a maintenance check, a configuration fetch, login, then a user check, in that fixed order. Each
 * network step returns a Future on the SDK's executor, and a Runnable submitted to the same
 * executor waits on that Future and processes the response off the UI thread. UI work goes back
 * through runOnUiThread or the Handler created in onCreate, and each stage starts the next one
 * only on success. A failure shows a dialog whose button finishes this activity with
 * RESULT_CANCELED and an intent carrying error extras; full success starts the configured main
 * activity and finishes with RESULT_OK. State between stages lives in the SDK singleton and in
 * intentHelper, which the configuration step must set before login uses it.
 */
package com.galratix.games.android.sdk.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.games.android.auth.DmmGamesAndroidAuthData;
import com.galratix.games.android.auth.DmmGamesAndroidAuthError;
import com.galratix.games.android.auth.DmmGamesAndroidAuthFailedException;
import com.galratix.games.android.auth.DmmGamesAndroidAuthIntentFactory;
import com.galratix.games.android.auth.DmmGamesAndroidAuthIntentHelper;
import com.galratix.games.android.maintenance.DmmGamesMaintenance;
import com.galratix.games.android.menu.DmmGamesAndroidMenuFactory;
import com.galratix.games.android.menu.internal.DmmGamesAndroidInternalMenu;
import com.galratix.games.android.sdk.store.error.DmmGamesStoreSdkInitializeErrorCode;
import com.galratix.games.android.sdk.store.error.DmmGamesStoreSdkInitializeException;
import com.galratix.games.android.sdk.store.internal.R;
import com.galratix.games.android.util.concurrent.ThreadUtil;
import com.galratix.games.android.util.view.SimpleAlertDialog;
import com.galratix.games.android.webview.DmmGamesWebViewActivity;
import com.galratix.games.api.mobile.ConfigGetApi;
import com.galratix.games.api.mobile.UserCheckApi;
import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.api.mobile.model.MobileApiModel;
import com.galratix.games.api.mobile.model.UserCheck;
import com.galratix.games.api.opensocial.DmmGamesMakeRequestApi;
import com.galratix.games.api.opensocial.DmmGamesOpenSocialApi;
import com.galratix.games.api.store.MaintenanceInfoModel;
import com.galratix.games.log.Log;
import com.galratix.games.log.usage.ErrorKind;
import com.galratix.games.log.usage.UsageLogSender;
import com.galratix.games.report.DmmGamesPageView;
import com.galratix.games.sdk.setting.DevelopmentMode;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * このクラスにはDMM GAMESアプリ起動時のロジックが実装されています。
 * 必要な初期化処理を終えた後、{@link DmmGamesSdkSetting#getMainActivityName()}で指定された
 * クラスを起動します。
 */
public class DmmGamesStoreSdkMainActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to route the
	 * login result and the profile registration result to their callbacks.
	 */
	private static final int REQUEST_AUTH = 10000;
	private static final int REQUEST_PROFILE_REGISTER = 10001;

	/**
	 * Extra keys of the intent returned with RESULT_CANCELED. The error code is always put; the
	 * HTTP status, API error code and throwable are added only on the showError paths that have
	 * them.
	 */
	public static final String RESULT_KEY_ERROR_CODE = "errorCode";
	public static final String RESULT_KEY_ERROR_HTTP_STATUS = "httpStatus";
	public static final String RESULT_KEY_ERROR_API_ERROR_CODE = "apiErrorCode";
	public static final String RESULT_KEY_ERROR_THROWABLE = "throwable";

	/**
	 * 認証処理のための値オブジェクトを作成するヘルパークラスです。
	 */
	private DmmGamesAndroidAuthIntentHelper intentHelper;

	/**
	 * UIスレッドで処理を遅延実行する際に利用します。
	 * {@link DmmGamesStoreSdkMainActivity#authProc}は3秒間のウェイトをかけて実行されます。
	 */
	private Handler handler;

	/**
	 * ロゴ画面の表示を行います。
	 */
	private final Runnable setSplashLogoProc = new Runnable() {
		@Override
		public void run() {
			setSplashLogo();
			// Login waits 3000 ms so the logo stays on screen first. The handler was created in
			// onCreate, so authProc runs on the UI thread.
			handler.postDelayed(authProc, 3000);
		}
	};

	/**
	 * ログイン画面への遷移及び認証処理を行います。
	 */
	private final Runnable authProc = new Runnable() {
		@Override
		public void run() {
			// intentHelper must already be set, either by ConfigGetProcedure or by
			// onRestoreInstanceState. The retry button of the login error dialog runs this
			// Runnable again.
			Intent authStartIntent
					= intentHelper.getAuthStartIntent(DmmGamesStoreSdkMainActivity.this,
							!DmmGamesStoreSdk.getInstance().isAdult());
			startActivityForResult(authStartIntent, REQUEST_AUTH);
		}
	};

	/**
	 * A non-OK result is turned into an error by the helper and shown. An OK result is parsed into
	 * auth data, and a menu is built from the config and settings. The ids and token are then
	 * copied into the singleton and the make-request API before the user check starts, because
	 * that check reads the unique id from the singleton.
	 */
	private void authResultCallbackProcedure(final int resultCode, final Intent intent) {
		if (resultCode != Activity.RESULT_OK) {
			showError(intentHelper.checkError(this, resultCode, intent));
			return;
		}

		try {
			DmmGamesAndroidAuthData data = intentHelper.handleActivityResult(this, resultCode, intent);
			final DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
			final DmmGamesAndroidInternalMenu menu = DmmGamesAndroidMenuFactory.createMenu(sdk.getConfig(), sdk.getSettings());
			menu.setAuthData(data.getUniqueId(), data.getSecureId());
			sdk.setMenu(menu);
			sdk.setUniqueId(data.getUniqueId());
			sdk.setOpenId(data.getOpenId());
			sdk.setAccessToken(data.getAccessToken());
			DmmGamesMakeRequestApi.setUniqueId(data.getUniqueId());
			sdk.setSecureId(data.getSecureId());

			startUserCheckProcedure();
		} catch (DmmGamesAndroidAuthFailedException e) {
			// An OK result without the login's ids is a failed login.
			e.printStackTrace();
			UsageLogSender.sendError(
					ErrorKind.INITIALIZE,
					DmmGamesStoreSdkInitializeErrorCode.LOGIN_FAILED.getErrorCode());
			showError(DmmGamesStoreSdkInitializeErrorCode.LOGIN_FAILED, e);
		}
	}

	/**
	 * The last argument skips the maintenance lookup in sandbox mode or when set. A failed lookup
	 * does not stop startup: like a no-maintenance result, it goes on to the configuration fetch.
	 * Active maintenance finishes the activity with RESULT_CANCELED and the MAINTENANCE code, and
	 * this method shows no dialog for it.
	 */
	private void checkMaintenanceProcedure() {
		DmmGamesMaintenance.getInstance().showMaintenanceDialogIfNeeded(this,
				new DmmGamesMaintenance.MaintenanceCallback() {
			@Override
			public void onFailed() {
				startConfigurationGetApi();
			}

			@Override
			public void onSucceed(boolean isMaintenance,
					MaintenanceInfoModel.Maintenance detail) {
				if (isMaintenance) {
					Intent intent = new Intent();
					intent.putExtra(RESULT_KEY_ERROR_CODE, DmmGamesStoreSdkInitializeErrorCode.MAINTENANCE.errorCode);
					setResult(Activity.RESULT_CANCELED, intent);
					finish();
					return;
				}
				startConfigurationGetApi();
			}
		}, isSkipMaintenanceApi());
	}

	/**
	 * The SDK's adult flag picks which of the two bundled logo drawables is shown.
	 */
	private int getLogoResourceId() {
		return DmmGamesStoreSdk.getInstance().isAdult()
				? R.drawable.fanza_games_logo : R.drawable.dmmgames_logo;
	}

	/**
	 * Returns false when the singleton or its settings are null, so the maintenance check runs by
	 * default. Otherwise it returns true in SANDBOX mode or when the settings ask to skip the
	 * check.
	 */
	private boolean isSkipMaintenanceApi() {
		final DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
		if (sdk == null) {
			return false;
		}
		final DmmGamesSdkSetting settings = sdk.getSettings();
		if (settings == null) {
			return false;
		}
		return settings.getDevelopmentMode() == DevelopmentMode.SANDBOX || settings.isSkipMaintenanceApi();
	}

	/**
	 * Opens the profile page URL from the fetched configuration in a web view. The development
	 * mode is passed by enum name, along with the stored ids, page title and timeout; the result
	 * returns under REQUEST_PROFILE_REGISTER.
	 */
	private void openProfileRegisterWebView() {
		final DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
		Intent intent = new Intent(this, DmmGamesWebViewActivity.class);
		intent.putExtra("bundlePageUrl",
				sdk.getConfig().getWebView().getProfile());
		intent.putExtra("bundleDevelopmentMode", sdk.getSettings().getDevelopmentMode().name());
		intent.putExtra("bundleUniqueId", sdk.getUniqueId());
		intent.putExtra("bundleSecureId", sdk.getSecureId());
		intent.putExtra("bundlePageTitle", sdk.getConfig().getTitles().getProfile());
		intent.putExtra("bundleTimeoutMillis", sdk.getSettings().getWebViewTimeoutMillis());
		startActivityForResult(intent, REQUEST_PROFILE_REGISTER);
	}

	/**
	 * Any result other than RESULT_OK is logged and shown as PROFILE_REGISTER_CANCEL. On OK the
	 * user check runs again, so the profile step repeats each time the check returns error number
	 * 2000.
	 */
	private void profileRegisterCallbackProcedure(final int resultCode, final Intent intent) {
		if (resultCode != RESULT_OK) {
			UsageLogSender.sendError(
					ErrorKind.INITIALIZE,
					DmmGamesStoreSdkInitializeErrorCode.PROFILE_REGISTER_CANCEL.getErrorCode());
			showError(DmmGamesStoreSdkInitializeErrorCode.PROFILE_REGISTER_CANCEL);
			return;
		}

		startUserCheckProcedure();
	}

	private void setSdkVersionText() {
		TextView sdkVersionTextView = findViewById(R.id.splash_sdk_version);
		// A layout without the version label simply shows no version.
		if (sdkVersionTextView != null) {
			sdkVersionTextView.setText(
					getString(R.string.sdk_version_label, DmmGamesStoreSdk.getSdkVersion()));
		}
	}

	private void setSplashLogo() {
		final ImageView logoImageView = findViewById(R.id.splash_logo);
		if (logoImageView == null) {
			return;
		}
		logoImageView.setImageResource(getLogoResourceId());
		logoImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles errors from the login activity. A null error is treated as a cancel and reported as
	 * LOGIN_CANCEL. A retryable error gets a second button that reruns authProc on the UI thread.
	 * Both kinds of dialog close with LOGIN_FAILED.
	 */
	private void showError(final DmmGamesAndroidAuthError error) {
		if (error == null) {
			UsageLogSender.sendError(
					ErrorKind.INITIALIZE,
					DmmGamesStoreSdkInitializeErrorCode.LOGIN_CANCEL.getErrorCode());
			showError(DmmGamesStoreSdkInitializeErrorCode.LOGIN_CANCEL);
			return;
		}

		if (error.isRetry()) {
			new SimpleAlertDialog(getString(R.string.error_dialog_title),
					error.getErrorMessage(),
					getString(R.string.error_dialog_button_label),
					new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.putExtra(RESULT_KEY_ERROR_CODE,
									DmmGamesStoreSdkInitializeErrorCode.LOGIN_FAILED.errorCode);
							setResult(Activity.RESULT_CANCELED, intent);
							DmmGamesStoreSdkMainActivity.this.finish();
						}
					},
					getString(R.string.error_dialog_button_retry_label),
					new Runnable() {
						@Override
						public void run() {
							runOnUiThread(authProc);
						}
					}).show(this);
			return;
		}

		new SimpleAlertDialog(getString(R.string.error_dialog_title),
				error.getErrorMessage(),
				getString(R.string.error_dialog_button_label),
				new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.putExtra(RESULT_KEY_ERROR_CODE,
								DmmGamesStoreSdkInitializeErrorCode.LOGIN_FAILED.errorCode);
						setResult(Activity.RESULT_CANCELED, intent);
						DmmGamesStoreSdkMainActivity.this.finish();
					}
				}).show(this);
	}

	/**
	 * The shorter overloads fill the missing arguments with null and all end in the five-argument
	 * version.
	 */
	private void showError(final DmmGamesStoreSdkInitializeErrorCode errorCode) {
		showError(errorCode, null);
	}

	private void showError(final DmmGamesStoreSdkInitializeErrorCode errorCode, final String errorNoSuffix, final Integer httpStatus) {
		showError(errorCode, errorNoSuffix, httpStatus, null, null);
	}

	private void showError(final DmmGamesStoreSdkInitializeErrorCode errorCode, final String errorNoSuffix, final Integer httpStatus, final Integer apiErrorCode) {
		showError(errorCode, errorNoSuffix, httpStatus, apiErrorCode, null);
	}

	/**
	 * A null error code shows nothing. This is also called from executor threads, so it reposts
	 * itself to the UI thread before building the dialog. The suffix is appended directly to the
	 * localized message. Only non-null values go into the result intent, so the caller can tell an
	 * absent status from a real one.
	 */
	private void showError(final DmmGamesStoreSdkInitializeErrorCode errorCode, final String errorNoSuffix, final Integer httpStatus, final Integer apiErrorCode, final Throwable throwable) {
		if (errorCode == null) {
			return;
		}

		if (!ThreadUtil.isUIThread()) {
			runOnUiThread(() -> showError(errorCode, errorNoSuffix, httpStatus, apiErrorCode, throwable));
			return;
		}

		String dialogMessage = errorCode.getErrorString(this);
		if (errorNoSuffix != null) {
			dialogMessage += errorNoSuffix;
		}

		new SimpleAlertDialog(getString(R.string.error_dialog_title),
				dialogMessage,
				getString(R.string.error_dialog_button_label),
				new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.putExtra(RESULT_KEY_ERROR_CODE, errorCode.errorCode);
						if (httpStatus != null) {
							intent.putExtra(RESULT_KEY_ERROR_HTTP_STATUS, httpStatus.intValue());
						}
						if (apiErrorCode != null) {
							intent.putExtra(RESULT_KEY_ERROR_API_ERROR_CODE, apiErrorCode.intValue());
						}
						if (throwable != null) {
							intent.putExtra(RESULT_KEY_ERROR_THROWABLE, throwable);
						}
						setResult(Activity.RESULT_CANCELED, intent);
						DmmGamesStoreSdkMainActivity.this.finish();
					}
				}).show(this);
	}

	/**
	 * Uses the bare numeric code as the message suffix and attaches the throwable. It serves the
	 * login failure and exceptions thrown while waiting on a Future.
	 */
	private void showError(final DmmGamesStoreSdkInitializeErrorCode errorCode, final Throwable throwable) {
		final String errorNoSuffix = Integer.toString(errorCode.errorCode);
		showError(errorCode, errorNoSuffix, null, null, throwable);
	}

	/**
	 * The request Future and the procedure waiting on it share the SDK executor, so the blocking
	 * get() happens off the UI thread. The getAiADSdk boot starts at once and does not wait for
	 * the configuration result.
	 */
	private void startConfigurationGetApi() {
		DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
		ConfigGetApi.Request request = new ConfigGetApi.Request(
				sdk.getConsumerWithoutOAuthToken());
		ExecutorService executor = sdk.getExecutor();

		Future<ConfigGetApi.Response> configGetFuture = request.execute(sdk.getExecutor());
		executor.submit(new ConfigGetProcedure(configGetFuture));
		sdk.getAiADSdk().boot(getApplicationContext());
	}

	/**
	 * Called after login and again after profile registration. It relies on the unique id that
	 * authResultCallbackProcedure stored, so it cannot run before login.
	 */
	private void startUserCheckProcedure() {
		DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
		UserCheckApi.Request request = new UserCheckApi.Request(
				DmmGamesStoreSdk.getInstance().getConsumerWithoutOAuthToken(),
				sdk.getUniqueId());
		ExecutorService executor = sdk.getExecutor();

		Future<UserCheckApi.Response> future = request.execute(executor);
		executor.submit(new UserCheckProcedure(future));
	}

	/**
	 * Results with unknown request codes reach only the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_AUTH) {
			authResultCallbackProcedure(resultCode, data);
		} else if (requestCode == REQUEST_PROFILE_REGISTER) {
			profileRegisterCallbackProcedure(resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView and throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logo);

		handler = new Handler();
		DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
		// The singleton must exist before this activity is launched, because every stage reads it.
		if (sdk == null) {
			throw new DmmGamesStoreSdkInitializeException("Call first DmmGamesStoreSdk#createInstance method.");
		}
		setSdkVersionText();
		// On recreation the startup chain is not restarted; onRestoreInstanceState rebuilds what a
		// pending activity result needs.
		if (savedInstanceState == null) {
			checkMaintenanceProcedure();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// intentHelper is an instance field that is lost on recreation, and
		// authResultCallbackProcedure needs it to read a returning login result. It is therefore
		// rebuilt here from the settings, and the logo is shown again.
		final DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
		if (sdk != null && sdk.getSettings() != null) {
			this.intentHelper = DmmGamesAndroidAuthIntentFactory.getIntentHelper(
					getApplicationContext(), sdk.getSettings());
			setSplashLogo();
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs on the executor. It waits for the configuration response and validates it; on success
	 * it stores the config, creates intentHelper and posts the logo step to the UI thread.
	 */
	private class ConfigGetProcedure implements Runnable {
		private final Future<ConfigGetApi.Response> future;

		public ConfigGetProcedure(final Future<ConfigGetApi.Response> future) {
			this.future = future;
		}

		private void configGetProcedure(ConfigGetApi.Response response) {
			ConfigGet configGet = response.get();
			// The checks run in order. A non-2xx status with no parsed body is an HTTP error: 503
			// gives 503 / 100 = 5 and the suffix "<code>_503". A 200 with no body skips this check
			// and hits RESULT_NONE below. A body with a non-OK code goes to API_FAILED whatever
			// the status.
			if ((response.getHttpStatus() / 100 != 2) && (configGet == null)) {
				DmmGamesStoreSdkInitializeErrorCode errorCode = DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_HTTP_STATUS;
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						errorCode.getErrorCode(),
						response.getHttpStatus(),
                        response.getRawBody());
				showError(errorCode, errorCode.errorCode + "_" + response.getHttpStatus(), response.getHttpStatus());
				return;
			}

			if (configGet == null) {
				DmmGamesStoreSdkInitializeErrorCode errorCode = DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_API_RESULT_NONE;
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						errorCode.getErrorCode(),
						response.getHttpStatus(),
						response.getRawBody());
				showError(errorCode, errorCode.errorCode + "_" + response.getHttpStatus(), response.getHttpStatus());
				return;
			}

			if (configGet.getCode() != MobileApiModel.Code.OK) {
				Log.err().println(configGet.getErrorMessage());
				DmmGamesStoreSdkInitializeErrorCode errorCode = DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_API_FAILED;
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						errorCode.getErrorCode(),
						response.getHttpStatus(),
						response.getRawBody());
				showError(errorCode, errorCode.errorCode + "_" + response.getHttpStatus(), response.getHttpStatus());
				return;
			}

			DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
			// intentHelper is assigned here on the executor thread and read later by authProc on
			// the UI thread. The logo step is therefore posted only after this assignment.
			sdk.setConfigEntry(configGet.getResult());
			DmmGamesStoreSdkMainActivity.this.intentHelper
					= DmmGamesAndroidAuthIntentFactory.getIntentHelper(
					getApplicationContext(), sdk.getSettings());

			runOnUiThread(setSplashLogoProc);
		}

		/**
		 * Besides the two checked exceptions of get(), any Throwable raised while processing the
		 * response is caught. It is logged and shown, so such a failure also ends in a dialog.
		 */
		@Override
		public void run() {
			try {
				ConfigGetApi.Response response = future.get();
				configGetProcedure(response);
			} catch (ExecutionException e) {
				e.printStackTrace(Log.err());
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_EXECUTION.getErrorCode());
				showError(DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_EXECUTION, e);
			} catch (InterruptedException e) {
				e.printStackTrace(Log.err());
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_INTERRUPTED.getErrorCode());
				showError(DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_INTERRUPTED, e);
			} catch (Throwable e) {
				e.printStackTrace(Log.err());
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_FATAL.getErrorCode());
				showError(DmmGamesStoreSdkInitializeErrorCode.CONFIG_GET_FATAL, e);
			}
		}
	}

	/**
	 * Follows the same pattern as ConfigGetProcedure for the user check. On success it installs
	 * the user's tokens and the endpoints into the shared APIs and schedules the main activity.
	 */
	private class UserCheckProcedure implements Runnable {
		private final Future<UserCheckApi.Response> future;

		public UserCheckProcedure(final Future<UserCheckApi.Response> future) {
			this.future = future;
		}

		private void userCheckProcedure(UserCheckApi.Response response) {
			UserCheck userCheck = response.get();
			// Uses the same three checks in order as the config step. An API failure here also
			// appends the API error number: status 200 with error N gives the suffix
			// "<code>_200_N", and N is passed as the API error code extra.
			if ((response.getHttpStatus() / 100 != 2) && (userCheck == null)) {
				DmmGamesStoreSdkInitializeErrorCode errorCode = DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_HTTP_STATUS;
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						errorCode.getErrorCode(),
						response.getHttpStatus(),
						response.getRawBody());
				showError(errorCode, errorCode.errorCode + "_" + response.getHttpStatus(), response.getHttpStatus());
				return;
			}

			if (userCheck == null) {
				DmmGamesStoreSdkInitializeErrorCode errorCode = DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_API_RESULT_NONE;
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						errorCode.getErrorCode(),
						response.getHttpStatus(),
						response.getRawBody());
				showError(errorCode, errorCode.errorCode + "_" + response.getHttpStatus(), response.getHttpStatus());
				return;
			}

			if (userCheck.getCode() != MobileApiModel.Code.OK) {
				// Error number 2000 is not shown as an error. It opens the profile page, whose OK
				// result reruns this check.
				if (userCheck.getErrorNumber() == 2000) {
					openProfileRegisterWebView();
					return;
				}

				DmmGamesStoreSdkInitializeErrorCode errorCode = DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_API_FAILED;
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						errorCode.getErrorCode(),
						response.getHttpStatus(),
						response.getRawBody());
				showError(errorCode, errorCode.errorCode + "_" + response.getHttpStatus() + "_" + userCheck.getErrorNumber(), response.getHttpStatus(), userCheck.getErrorNumber());
				return;
			}

			DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
			UserCheck.Entry entry = userCheck.getResult();

			sdk.setUserId(entry.getUserId());
			DmmGamesMakeRequestApi.setSecurityToken(entry.getSecurityToken());

			// The user's OAuth token and secret go onto the shared consumer before that consumer
			// is made the OpenSocial default below.
			sdk.getConsumer().setTokenWithSecret(entry.getOAuthToken(), entry.getOAuthTokenSecret(), entry.getUserId());

			DmmGamesOpenSocialApi.setDefaultConsumer(sdk.getConsumer());
			DmmGamesOpenSocialApi.setEndpoint(sdk.getEndpoint().getSocialApiEndpoint());

			DmmGamesMakeRequestApi.setEndpoint(sdk.getEndpoint().getMakeRequestApiEndpoint());

			// Page views are sent only outside sandbox mode.
			if (!sdk.isSandbox()) {
				DmmGamesPageView.sendPv(sdk.getSettings().getAppId(), entry.getUserId());
			}

			final DmmGamesSdkSetting settings = sdk.getSettings();

			// The main activity is launched 1000 ms later through the UI handler, with its class
			// loaded by name from the settings. If loading or starting it throws, the error is
			// only logged at debug level. The finally block still sets RESULT_OK and finishes in
			// every case.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Intent intentMain = new Intent(DmmGamesStoreSdkMainActivity.this,
								Class.forName(settings.getMainActivityName()));
						startActivity(intentMain);
					} catch (Throwable e) {
						e.printStackTrace(Log.debug());
					} finally {
						setResult(RESULT_OK);
						DmmGamesStoreSdkMainActivity.this.finish();
					}
				}
			}, 1000);
		}

		/**
		 * Each failure is mapped to the matching USER_CHECK code, logged, and shown with the
		 * exception attached.
		 */
		@Override
		public void run() {
			try {
				UserCheckApi.Response response = future.get();
				userCheckProcedure(response);
			} catch (ExecutionException e) {
				e.printStackTrace();
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_EXECUTION.getErrorCode());
				showError(DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_EXECUTION, e);
			} catch (InterruptedException e) {
				e.printStackTrace();
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_INTERRUPTED.getErrorCode());
				showError(DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_INTERRUPTED, e);
			} catch (Throwable e) {
				e.printStackTrace();
				UsageLogSender.sendError(ErrorKind.INITIALIZE,
						DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_FATAL.getErrorCode());
				showError(DmmGamesStoreSdkInitializeErrorCode.USER_CHECK_FATAL, e);
			}
		}
	}
}
