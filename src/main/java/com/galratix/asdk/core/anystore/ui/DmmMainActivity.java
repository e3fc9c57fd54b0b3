/*
 * Splash activity that starts the app: it shows the logo layout and loads the endpoint
 * configuration on a worker thread. It then branches to a maintenance dialog, an update screen,
 * sandbox login or the inherited authentication flow. Each login path ends in checkUser, which
 * runs the user check on another thread and then launches the configured main class, opens the
 * profile web page or restarts authentication. Results from those screens come back through
 * onActivityResult, which handles its own request codes and passes others to DmmGamesActivity.
 * Progress and failures go to DmmSdk as CLASS_SPLASH TaskEvents, and dialogs are posted through a
 * Handler made in onCreate so worker threads can show them.
 */
package com.galratix.asdk.core.anystore.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DmmSdkSetting;
import com.galratix.asdk.api.TaskEvent;
import com.galratix.asdk.api.dmp.AiadSdkWrapper;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.anystore.auth.AuthAgent;
import com.galratix.asdk.core.anystore.auth.GamesAuthAgent;
import com.galratix.asdk.core.anystore.connection.GameApkDetailConnection;
import com.galratix.asdk.core.anystore.entity.GameApkDetailEntity;
import com.galratix.asdk.core.anystore.util.PackageUtil;
import com.galratix.asdk.core.api.response.DmmApiUserCheckResponse;
import com.galratix.asdk.core.sandbox.DmmSandboxAuthenticationActivity;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;
import com.galratix.asdk.core.store.DmmApiError;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.util.DmmCommonUtil;
import com.galratix.asdk.core.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DmmMainActivity extends DmmGamesActivity {

    private static final String TAG = "api.anystore.ui";

    /**
     * The 0xF0xx and 0xF101 codes stay apart from the base class's 30000 and 40000, so
     * onActivityResult can tell which screen answered.
     */
    private static final int REQUEST_CODE_PROFILE = 0xF001;

    private static final int REQUEST_CODE_SANDBOX = 0xF002;

    private static final int REQUEST_CODE_UPDATE = 0xF101;

    /**
     * Created in onCreate on the main thread, so runnables that worker threads post to it run on
     * that thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content view is set; here the view is set
        // later, in onCreateForAnyStore after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        handler = new Handler();

        super.onCreate(savedInstanceState);
        onCreateForAnyStore();
    }

    @Override
    public void onDestroy() {
        dispatchTaskEvent(TaskEvent.EVENT_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + String.format("%d", requestCode));
        switch (requestCode) {
            case REQUEST_CODE_PROFILE:
                // Profile screen: on OK the user check runs again; any other result reports
                // EVENT_CANCEL and closes the splash.
                if (resultCode == RESULT_OK) {
                    checkUser();
                } else {
                    dispatchTaskEvent(TaskEvent.EVENT_CANCEL);
                    finish();
                }
                break;
            case REQUEST_CODE_SANDBOX:
                if (resultCode == RESULT_OK) {
                    // On sandbox login success this marks the sandbox as logged in, copies
                    // SandboxUserInfo's unique and secure ids into the settings and clears the
                    // consumer token, so the following user check runs with the sandbox ids.
                    AuthAgent.getInstance(this.getApplicationContext()).setSandboxLoggedIn(true);
                    SandboxUserInfo sandboxUserInfo = new SandboxUserInfo(this);
                    DmmSdkCore.getSettings().setUniqueId(sandboxUserInfo.getUniqueId());
                    DmmSdkCore.getSettings().setSecureId(sandboxUserInfo.getSecureId());
                    DmmSdkCore.clearConsumerToken();
                    checkUser();
                } else {
                    String errorMsg = data != null ? data.getStringExtra("loginErrorMessageFromPortalApp") : null;
                    // "CANCELD_LOGIN" closes the splash quietly; any other failure, including a
                    // null message or no returned intent, is reported as an error and shown in a
                    // dialog whose OK closes the activity.
                    if (errorMsg != null && "CANCELD_LOGIN".equals(errorMsg)) {
                        finish();
                    } else {
                        dispatchTaskEvent(new Exception(errorMsg));
                        showErrorDialog(R.string.dialog_error_title, R.string.dialog_auth_error_message);
                    }
                }
                break;
            case REQUEST_CODE_UPDATE:
                // The update screen's result code is not read: the splash reports RESULT_OK and
                // closes either way.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                // Codes 30000 and 40000 continue to DmmGamesActivity, which calls back into the
                // onDmmAuth hooks at the end of this class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    protected void dispatchTaskEvent(int event) {
        dispatchTaskEvent(event, null, null);
    }

    protected void dispatchTaskEvent(int event, Map<String, Object> values) {
        dispatchTaskEvent(event, values, null);
    }

    /**
     * Every exception overload is sent as EVENT_ERROR.
     */
    protected void dispatchTaskEvent(Exception e) {
        dispatchTaskEvent(TaskEvent.EVENT_ERROR, null, e);
    }

    protected void dispatchTaskEvent(Map<String, Object> values, Exception e) {
        dispatchTaskEvent(TaskEvent.EVENT_ERROR, values, e);
    }

    /**
     * Every event carries this activity under KEY_ACTIVITY; the exception and the extra values are
     * added only when non-null, the values after the exception.
     */
    private void dispatchTaskEvent(int event, Map<String, Object> values, Exception e) {
        TaskEvent taskEvent = new TaskEvent(getClassType(), event);
        taskEvent.getParameters().put(TaskEvent.KEY_ACTIVITY, this);
        if (e != null) {
            taskEvent.getParameters().put(TaskEvent.KEY_EXCEPTION, e);
        }
        if (values != null) {
            taskEvent.getParameters().putAll(values);
        }
        DmmSdk.dispatchTaskEvent(taskEvent);
    }

    private int getClassType() {
        return TaskEvent.CLASS_SPLASH;
    }

    protected int getIdentifier(String type, String name) {
        // Takes the type first and the name second, the reverse of Resources.getIdentifier's
        // order; Android returns 0 when this package has no such resource.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void checkDevelopmentMode() {

        // Only "sandbox" mode shows the toast.
        if ("sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())) {
            Toast.makeText(getApplicationContext(),
                    "サンドボックスモードです.", Toast.LENGTH_LONG).show();
        }
    }

    private void complete() {
        // A page view is sent only in "release" mode.
        if ("release".equals(DmmSdk.getSettings().getDevelopmentMode())) {
            DmmSdk.sendPv();
        }

        String appClassName = DmmSdk.getSettings().getMainClassName();
        Class<?> appClass = null;
        try {
            // Unity builds launch the proxy activity and turn a missing class into an
            // AssertionError; other builds launch the class named in the settings.
            appClass = Class.forName(Util.isUnitySdk() ? "com.galratix.asdk.unity.UnityPlayerProxyActivity" : appClassName);
        } catch (ClassNotFoundException e) {
            if (Util.isUnitySdk()) {
                throw new AssertionError(e);
            }
            e.printStackTrace();
        }
        startActivity(new Intent(this, appClass));
        // Only Unity builds send EVENT_CLOSE here; checkUser has already sent one before calling
        // complete.
        if (Util.isUnitySdk()) {
            dispatchTaskEvent(TaskEvent.EVENT_CLOSE);
        }
        finish();
    }

    private void checkUser() {
        // The callback runs on CheckUserJob's worker thread, so the branches that start activities
        // go through runOnUiThread, while complete is called directly on that thread.
        new CheckUserJob().start(null, new JobCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (result == CheckUserJob.RESULT_COMPLETE) {
                    dispatchTaskEvent(TaskEvent.EVENT_CLOSE);
                    complete();
                } else if (result == CheckUserJob.RESULT_PROFILE_NOT_FOUND) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(DmmMainActivity.this, DmmWebViewActivity.class);
                            intent.putExtra(DmmWebViewActivity.EXTRA_PAGE, 1);
                            startActivityForResult(intent, REQUEST_CODE_PROFILE);
                        }
                    });
                } else if (result == CheckUserJob.RESULT_ERROR_EXPLOIT_ID) {
                    // Error 300 restarts authentication, and a successful result comes back
                    // through onAuthSuccess to another checkUser.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isAutoLogin(null);
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                // The failure is wrapped with a prefix and the cause's message, reported as
                // EVENT_ERROR, then shown as the IO error dialog.
                dispatchTaskEvent(new RuntimeException("ユーザー情報取得: " + e.getMessage(), e));
                showErrorDialog(R.string.dialog_error_title, R.string.dialog_io_error_message);
            }
        });
    }

    /**
     * Both implementations here ignore param and do their work on a new thread, so callbacks
     * arrive off the main thread.
     */
    private interface Job<T, TResult> {
        void start(T param, JobCallback<TResult> callback);
    }

    private interface JobCallback<T> {
        void onSuccess(T result);

        void onError(Exception e);
    }

    /**
     * Maps the user check to a result: success gives RESULT_COMPLETE, error number 2000 gives
     * RESULT_PROFILE_NOT_FOUND and 300 gives RESULT_ERROR_EXPLOIT_ID; any other error number
     * reaches onError as an IOException carrying the server's message.
     */
    private class CheckUserJob implements Job<Object, Integer> {
        public static final int RESULT_COMPLETE = 0;
        public static final int RESULT_PROFILE_NOT_FOUND = 1;
        public static final int RESULT_ERROR_EXPLOIT_ID = 2;

        @Override
        public void start(final Object param, final JobCallback<Integer> callback) {
            // The unique id is read on the calling thread before the worker starts, so a later
            // change to the settings does not affect this check.
            final String uniqueId = DmmSdkCore.getSettings().getUniqueId();
            new Thread() {
                @Override
                public void run() {
                    DmmApiUserCheckResponse result = null;
                    try {
                        // An exception from initializeUser goes to onError and ends the thread
                        // before any response is inspected.
                        result = DmmSdkCore.initializeUser(uniqueId);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                        return;
                    }
                    if (result.isSuccess()) {
                        // After a successful check the settings' user id goes to
                        // AiadSdkWrapper.login before the callback is told.
                        AiadSdkWrapper.login(DmmSdk.getSettings().getUserId());
                        if (callback != null) {
                            callback.onSuccess(RESULT_COMPLETE);
                        }
                    } else {
                        if (result.getErrorNumber() == 2000) {
                            if (callback != null) {
                                callback.onSuccess(RESULT_PROFILE_NOT_FOUND);
                            }
                        } else if (result.getErrorNumber() == 300) {
                            if (callback != null) {
                                callback.onSuccess(RESULT_ERROR_EXPLOIT_ID);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(new IOException("ユーザー情報取得: " + result.getErrorMessage()));
                            }
                        }
                    }
                }
            }.start();
        }
    }

    private void onAuthSuccess(String exploitId, String secureId) {
        // RESULT_OK is set first; then the returned ids become the unique and secure ids in the
        // settings, and the user check runs with them.
        setResult(RESULT_OK);
        DmmSdkCore.getSettings().setUniqueId(exploitId);
        DmmSdkCore.getSettings().setSecureId(secureId);
        checkUser();
    }

    private void onAuthFailed(String errorMsg) {
        // The message holds the current auth status (10 after a failed result) and the portal's
        // message, which prints as "null" when absent.
        dispatchTaskEvent(new Exception("DMM認証: ステータス [" + getAuthStatus() + "] " + errorMsg));
        showErrorDialog(R.string.dialog_error_title, R.string.dialog_auth_error_message);
    }

    private void showErrorDialog(final int title, final int message) {
        // Posting through handler lets worker threads call this; the dialog can't be cancelled,
        // and its only button finishes the activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DmmMainActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    private void showMenteDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DmmMainActivity.this);
                builder.setTitle(R.string.dialog_mente_title);
                // A non-empty message from the maintenance config is used; otherwise the built-in
                // resource text.
                String message = DmmSdkCore.getMaintenanceConfig().getMessage();
                if (message != null && message.length() > 0) {
                    builder.setMessage(message);
                } else {
                    builder.setMessage(R.string.dialog_mente_message);
                }
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    private class InitializeEndpointsJob implements Job<Object, Boolean> {
        @Override
        public void start(final Object param, final JobCallback<Boolean> callback) {
            Log.d(TAG, "InitializeEndpointsJob");
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Give the first boot some time before contacting the endpoints
                        if (Util.isWaitForFirstBoot(getApplicationContext())) {
                            Thread.sleep(5 * 1000);
                        }
                        // The Boolean passed to onSuccess is not read by the caller; IOException
                        // and any other exception, including an interrupted sleep, end in onError.
                        DmmSdkCore.initializeEndpoints();
                        if (callback != null) {
                            callback.onSuccess(false);
                        }
                    } catch (IOException e) {
                        callback.onError(e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Asks the store for the app's APK details, as the update screen does, and waits for them on
     * this worker thread. False when they can't be had: no games API access-token endpoint in the
     * settings, or no answer within 30 seconds.
     */
    private boolean isNeedToUpdate() {
        // Settings without this endpoint skip the update check entirely.
        if (DmmCommonUtil.isEmpty(DmmSdk.getSettings().getDmmGamesApiAccessTokenEndpoint())) {
            return false;
        }
        // The one-element array lets the listener store the version from inside its anonymous
        // class; whichever of the three listeners fires counts the latch down, so await returns as
        // soon as any answer arrives.
        final Integer[] latestVersionCode = new Integer[1];
        final CountDownLatch done = new CountDownLatch(1);
        Map<String, String> params = new HashMap<>();
        params.put(GameApkDetailConnection.API_KEY_APP_ID, DmmSdk.getSettings().getAppId());
        GameApkDetailConnection<GameApkDetailEntity> connection = new GameApkDetailConnection<>(
                getApplicationContext(), params, GameApkDetailEntity.class,
                new DmmListener<GameApkDetailEntity>() {
                    @Override
                    public void onResponse(GameApkDetailEntity response) {
                        if (response.getData() != null) {
                            latestVersionCode[0] = response.getData().getAppVersionCode();
                        }
                        done.countDown();
                    }

                    @Override
                    public void onErrorResponse(DmmApiError error) {
                        done.countDown();
                    }
                });
        connection.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                done.countDown();
            }
        });
        try {
            // Short-circuits in order: a false secureConnect skips the wait, then a 30-second
            // timeout or a response without data gives false, and only then does PackageUtil
            // compare this package with latestVersionCode.
            return GamesAuthAgent.getInstance(getApplicationContext()).secureConnect(connection, false, true)
                    && done.await(30, TimeUnit.SECONDS) && latestVersionCode[0] != null
                    && PackageUtil.isNeedToUpdate(getPackageManager(), getPackageName(), latestVersionCode[0]);
        } catch (InterruptedException e) {
            // An interrupted wait counts as no update.
            return false;
        }
    }

    protected void onCreateForAnyStore() {
        checkDevelopmentMode();

        Log.d(TAG, "onCreateForAnyStore");
        setContentView(getIdentifier("layout", "activity_logo"));
        final ImageView logo = (ImageView) findViewById(R.id.splash_logo);

        new InitializeEndpointsJob().start(null, new JobCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // This callback runs on the endpoint job's worker thread, which isNeedToUpdate may
                // block for up to 30 seconds; only the logo change and authToDmm are moved to the
                // UI thread.
                if (DmmSdkCore.getSettings().isMente()) {
                    showMenteDialog();
                } else {
                    DmmSdkSetting setting = DmmSdk.getSettings();
                    final int logoImageRes = setting.isAdult() ? R.drawable.fanza_games_logo : R.drawable.dmmgames_logo;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            logo.setImageResource(logoImageRes);
                            logo.setVisibility(View.VISIBLE);
                        }
                    });

                    // Branch order: the update check comes first, then sandbox mode, then the
                    // inherited authentication; the sandbox intent carries ACTION_SEND and a
                    // referer flag extra.
                    if (isNeedToUpdate()) {
                        startActivityForResult(new Intent(DmmMainActivity.this, UpdateAppActivity.class), REQUEST_CODE_UPDATE);
                    } else if ("sandbox".equals(setting.getDevelopmentMode())) {
                        Intent intent = new Intent(DmmMainActivity.this, DmmSandboxAuthenticationActivity.class);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra("loginActivityRefererUserOnResult", true);
                        startActivityForResult(intent, REQUEST_CODE_SANDBOX);
                    } else {
                        DmmMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                authToDmm();
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // An endpoint failure is reported as EVENT_ERROR and shown as the IO error dialog.
                dispatchTaskEvent(e);
                showErrorDialog(R.string.dialog_error_title, R.string.dialog_io_error_message);
            }
        });

        // EVENT_OPEN is sent on the main thread right after the endpoint thread starts, so its
        // order relative to that job's callbacks is not fixed.
        dispatchTaskEvent(TaskEvent.EVENT_OPEN);

        if (Util.isFirstBoot(getApplicationContext())) {
            AiadSdkWrapper.firstBoot();
        } else {
            AiadSdkWrapper.boot();
        }
    }

    @Override
    public void onDmmAuthSuccess(String exploitId, String secureId) {
        // All four base-class hooks lead to the same two handlers, so login and auto-login results
        // are treated alike.
        onAuthSuccess(exploitId, secureId);
    }

    @Override
    public void onDmmAuthFailed(String errorMsg) {
        onAuthFailed(errorMsg);
    }

    @Override
    public void onDmmAutoAuthFailed(String errorMsg) {
        onAuthFailed(errorMsg);
    }

    @Override
    public void onDmmAutoAuthSuccess(String exploitId, String secureId) {
        onAuthSuccess(exploitId, secureId);
    }

}
