/*
 * Static entry point that holds the application context and the settings read from
 * res/xml/dmm_asdk_configuration.xml. initialize looks up that resource, parses it into
 * DmmSdkSetting, stores the context and settings, passes the consumer key and secret to DmmSdkCore
 * and then starts the ad wrapper. getSettings throws until initialize has run. The class also
 * keeps the TaskEventListener list that dispatchTaskEvent notifies and a shared client that does
 * not sign.
 */
package com.galratix.asdk.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galratix.asdk.api.dmp.AiadSdkWrapper;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.api.DmmHttpClient;
import com.galratix.asdk.core.util.AppStoreUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本SDKの入口です。アプリの Application#onCreate で {@link #initialize(Context)} を呼び出してください。
 */
public final class DmmSdk {

	private static final String CONFIGURATION_NAME = "dmm_asdk_configuration";

	private static Context applicationContext;
	private static DmmSdkSetting settings;
	/**
	 * Iteration runs over a snapshot of the copy-on-write list, so a listener can unregister
	 * during dispatch without a ConcurrentModificationException.
	 */
	private static final List<TaskEventListener> LISTENERS = new CopyOnWriteArrayList<TaskEventListener>();
	/**
	 * Built with a null consumer; getDefaultHttpClient documents this client as unsigned.
	 */
	private static final DmmHttpClient DEFAULT_HTTP_CLIENT = new DmmHttpClient(null);

	private DmmSdk() {
	}

	/**
	 * アプリの res/xml/dmm_asdk_configuration.xml を読み込んでSDKを初期化します。
	 * @param context Context
	 * @throws DmmSdkInitializationException 設定ファイルがない、または内容が不正な場合
	 */
	public static synchronized void initialize(Context context) {
		// getIdentifier returns 0 when no xml resource with that name exists in the app's package.
		int id = context.getResources().getIdentifier(CONFIGURATION_NAME, "xml", context.getPackageName());
		if (id == 0) {
			throw new DmmSdkInitializationException(CONFIGURATION_NAME + ".xml is not found.");
		}
		initialize(context, new DmmSdkSetting(context.getResources().getXml(id)));
	}

	static synchronized void initialize(Context context, DmmSdkSetting setting) {
		// The application context is stored rather than the caller's, so an Activity passed in is
		// not held in a static field.
		applicationContext = context.getApplicationContext();
		settings = setting;
		DmmSdkCore.initializeConsumer(setting.getConsumerKey(), setting.getConsumerSecret());
		// the ad SDK reads the settings, so it starts last
		AiadSdkWrapper.init(applicationContext);
	}

	/**
	 * @return 設定
	 * @throws DmmSdkNotInitializedException 初期化前の場合
	 */
	public static DmmSdkSetting getSettings() {
		if (settings == null) {
			throw new DmmSdkNotInitializedException();
		}
		return settings;
	}

	public static void registerTaskEventListener(TaskEventListener listener) {
		// A null listener is ignored, and the contains check keeps the same listener from being
		// added twice.
		if (listener != null && !LISTENERS.contains(listener)) {
			LISTENERS.add(listener);
		}
	}

	public static void unregisterTaskEventListener(TaskEventListener listener) {
		LISTENERS.remove(listener);
	}

	/**
	 * 登録済みの全リスナーに呼び出し元のスレッドで通知します。通知中の登録解除も可能です。
	 */
	public static void dispatchTaskEvent(TaskEvent event) {
		for (TaskEventListener listener : LISTENERS) {
			try {
				listener.onEvent(event);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return ストアアプリがインストールされている場合true
	 */
	public static boolean hasStore() {
		try {
			// Only the NameNotFoundException outcome matters; the returned package info is
			// discarded.
			AppStoreUtil.getStoreAppPackageInfo(applicationContext);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * ページビューを送信します。
	 */
	public static void sendPv() {
		DmmPvLogger.getInstance().sendLog();
	}

	/**
	 * @return 署名しない共通のHTTPクライアント
	 */
	public static DmmHttpClient getDefaultHttpClient() {
		return DEFAULT_HTTP_CLIENT;
	}
}
