/*
 * Checks whether the app is under maintenance through the store web API, on a new background
 * thread. The response from DmmGamesHttp.request is read as an array of HTTP status and body; the
 * body is parsed with Gson. The callback is then posted to the activity's UI thread. In the
 * maintenance case, it runs only after the user presses the dialog's button. When
 * skipMaintenanceApi is true, the callback runs right away, on the calling thread, with no network
 * call.
 */
package com.galratix.games.android.maintenance;

import android.app.Activity;

import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.android.sdk.store.internal.R;
import com.galratix.games.android.util.view.SimpleAlertDialog;
import com.galratix.games.api.store.MaintenanceInfoModel;
import com.galratix.games.api.store.StoreWebApiEndpoint;
import com.galratix.games.http.DmmGamesHttp;
import com.galratix.games.log.Log;
import com.google.gson.Gson;

import java.net.URLEncoder;

/**
 * アプリのメンテナンスの確認 (ストアのWeb API). メンテナンス中はお知らせのダイアログを出し、閉じてから結果を返します.
 * 結果はUIスレッドで返します.
 */
public final class DmmGamesMaintenance {

    /**
     * One shared instance with no state; each call carries its own activity and callback.
     */
    private static final DmmGamesMaintenance INSTANCE = new DmmGamesMaintenance();

    public interface MaintenanceCallback {
        /** 確認できなかった */
        void onFailed();

        void onSucceed(boolean isMaintenance, MaintenanceInfoModel.Maintenance detail);
    }

    private DmmGamesMaintenance() {
    }

    public static DmmGamesMaintenance getInstance() {
        return INSTANCE;
    }

    /**
     * @param skipMaintenanceApi trueの場合は確認せず、メンテナンス中でないとして返します
     */
    public void showMaintenanceDialogIfNeeded(final Activity activity, final MaintenanceCallback callback,
                                              boolean skipMaintenanceApi) {
        if (skipMaintenanceApi) {
            callback.onSucceed(false, null);
            return;
        }
        // Read on the calling thread, before the worker starts.
        final String appId = DmmGamesStoreSdk.getInstance().getSettings().getAppId();
        new Thread(() -> {
            MaintenanceInfoModel.Maintenance detail;
            try {
                Object[] response = DmmGamesHttp.request(StoreWebApiEndpoint.getEndpoint().getBaseUrl()
                        + "/app/maintenance/?app_id=" + URLEncoder.encode(appId, "UTF-8"), null, null);
                // Any status outside 2xx, for example 302 or 503 (302 / 100 is 3), is turned into
                // an exception, so it reaches onFailed along with network and parse errors.
                if ((int) response[0] / 100 != 2) {
                    throw new IllegalStateException("HTTP " + response[0]);
                }
                detail = new Gson().fromJson((String) response[1], MaintenanceInfoModel.class).getMaintenance();
            } catch (Exception e) {
                e.printStackTrace(Log.err());
                // Every failure path ends in onFailed and returns, so onSucceed is never called as
                // well.
                activity.runOnUiThread(callback::onFailed);
                return;
            }
            activity.runOnUiThread(() -> {
                // A response without a maintenance block counts as not under maintenance.
                if (detail == null || !detail.isMaintenance()) {
                    callback.onSucceed(false, detail);
                    return;
                }
                // The server's title and message take priority; the bundled strings are used only
                // when these are missing.
                String title = detail.getTitle() != null ? detail.getTitle() : activity.getString(R.string.maintenance_dialog_title);
                String message = detail.getMessage() != null ? detail.getMessage() : activity.getString(R.string.error_maintenance);
                new SimpleAlertDialog(title, message, activity.getString(R.string.error_dialog_button_label),
                        () -> callback.onSucceed(true, detail)).show(activity);
            });
        }, "DmmGamesMaintenance").start();
    }
}
