/*
 * Shows an update screen for the running app. It asks the app detail API about the app id from the
 * SDK settings, fills the views from the reply, and shows an update button only when
 * ApplicationNetGameUtil reports a newer version. Pressing the button queues a download with
 * DownloadClient, swaps the button box for a progress box and lets a DownloadObserver drive the
 * progress bar; a finished file gets its permission changed and goes to the installer. setUp must
 * run before the request because it builds the Volley queue and image loader. appInfo and appUtil
 * stay null until the reply arrives, and a failed request shows a toast and closes the activity.
 */
package com.galratix.asdk.core.anystore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galratix.android.lib.coresdk.utility.AndroidUtil;
import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.anystore.auth.GamesAuthAgent;
import com.galratix.asdk.core.anystore.connection.GameApkDetailConnection;
import com.galratix.asdk.core.anystore.download.DownloadClient;
import com.galratix.asdk.core.anystore.download.DownloadObserver;
import com.galratix.asdk.core.anystore.download.DownloadRequest;
import com.galratix.asdk.core.anystore.download.DownloadRequestFactory;
import com.galratix.asdk.core.anystore.entity.GameApkDetailEntity;
import com.galratix.asdk.core.anystore.util.ApplicationNetGameUtil;
import com.galratix.asdk.core.anystore.util.PackageUtil;
import com.galratix.asdk.core.store.DmmApiError;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.store.DmmRequestHolder;
import com.galratix.asdk.core.util.DmmCommonUtil;
import com.galratix.asdk.core.util.ImageCacheLoader;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * UpdateAppFragment
 */
public class UpdateAppFragment extends Fragment {
    private static final String TAG = "DMM UpdateApp";
    /**
     * Download id meaning no download: getDownloadId returns it when there is no app id, and
     * DownloadClient returns it when it refuses a request.
     */
    private static final int DOWNLOAD_FAIL_ID = 0;

    // process status
    private static final int EXEC_ST_NOT_PURCHASE = -1;
    /**
     * Result of getExecBtnStatus when the package is installed; deleteApk only acts on this value,
     * and any other case yields -1.
     */
    private static final int EXEC_ST_APK_INSTALLED = 11;

    // Volley
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Memory cache behind the image loader; its size is set in getCache.
     */
    private ImageLoader.ImageCache mCache;

    private Context appContext;
    /**
     * Detail of the app from the last reply; null until the reply arrives, and read by every view
     * and download step.
     */
    private GameApkDetailEntity.Data appInfo;
    /**
     * Rebuilt from appInfo on each reply; decides whether a newer version exists and is passed
     * that answer into the download request.
     */
    private ApplicationNetGameUtil appUtil;

    /**
     * DownloadClient
     */
    private DownloadClient downloadClient;

    /**
     * DownloadObserver
     */
    private DownloadObserver mObserver;

    /**
     * Nothing is passed in; the app id comes from the SDK settings and the rest from the API
     * reply.
     */
    public static UpdateAppFragment newInstance() {
        return new UpdateAppFragment();
    }

    /**
     * Returns null instead of failing when no activity is attached.
     */
    private Context getApplicationContext() {
        if (getActivity() != null) {
            return getActivity().getApplicationContext();
        }
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        // Retaining the instance keeps appInfo, the observer and the download client across a
        // configuration change. onCreate and setUp therefore run once, while onActivityCreated,
        // and with it the detail request, runs again for each new activity.
        setRetainInstance(true);
        setUp();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (inflater == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_update_app, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request goes out only once the activity exists, because the reply writes to views
        // found through getActivity.
        apiDetailConnect();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start this runs before the reply, when getDownloadId yields 0 and only the
        // button box is visible. After a rotation appInfo is kept, so a running download shows its
        // progress again.
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Watching ends with the screen, and the current download is detached from the progress
        // bar; the download itself is not cancelled here.
        if (mObserver != null) {
            long downloadId = getDownloadId();
            if (downloadId != DOWNLOAD_FAIL_ID) {
                mObserver.removeMonitorFile(downloadId);
            }
            mObserver.stopWatching();
        }
    }

    private void setUp() {

        // set members
        final Context context = getActivity().getApplicationContext();
        appContext = context;
        downloadClient = DownloadClient.getInstance(context);

        // volley init
        mCache = getCache();
        mRequestQueue = DmmRequestHolder
            .newRequestQueue(context);
        // The loader shares the new queue and the memory cache, so a package image that was loaded
        // once can be served again from the cache.
        mImageLoader = new ImageLoader(mRequestQueue, mCache);
    }

    private void requestGetUpdateInfoConnection() {

        // param
        final String appId = DmmSdk.getSettings().getAppId();
        // The call carries a single parameter, the app id taken from the SDK settings.
        Map<String, String> params = new HashMap<>();
        params.put(GameApkDetailConnection.API_KEY_APP_ID, appId);
        final GameApkDetailConnection<GameApkDetailEntity> stackedRequest =
            new GameApkDetailConnection<>(
                getApplicationContext(), params, GameApkDetailEntity.class,
                new DmmListener<GameApkDetailEntity>() {
                    @Override
                    public void onResponse(final GameApkDetailEntity response) {
                        // Both fields are set even when getData returns null, so appUtil then
                        // exists while appInfo is null; in that case the views are left as they
                        // were.
                        appInfo = response.getData();
                        appUtil = new ApplicationNetGameUtil(appContext, appInfo);
                        if (appInfo != null) {
                            setAppDetailView(appInfo);

                            // 更新ありの場合
                            // 更新なしの場合
                            if (appUtil.hasUpdate()) {
                                // アップデートがある場合は表示させる
                                setSuccessView(appInfo);
                            } else if (getActivity() != null) {
                                // No newer version: the update button is hidden and the no-update
                                // text shown. getActivity is checked first because the reply can
                                // come after the screen was left.
                                hideExecBtnState();
                                showNoUpdateText();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(final DmmApiError error) {
                        // API errors and transport errors both end in setFailView, which closes
                        // the screen; only the logged label differs.
                        Log.w(TAG, error.getErrorMessage());
                        setFailView("レスポンスエラー:");
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    setFailView("通信エラー");
                }
            }
            );
        // connect
        if (!GamesAuthAgent.getInstance(appContext).secureConnect(stackedRequest, false, true)) {
            // A false result means the request was not sent, so the screen closes as if the call
            // had failed.
            setFailView("パラメータ");

        }
    }

    private void apiDetailConnect() {
        requestGetUpdateInfoConnection();
    }

    // region View Utils
    private void setAppDetailView(final GameApkDetailEntity.Data appInfo) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // set package image
        if (!DmmCommonUtil.isEmpty(appInfo.getAppId())) {
            // The image loads only when an app id is present; the loading icon shows while it
            // loads and also on failure, since both listener images are ico_loading.
            final NetworkImageView imageView = (NetworkImageView) getActivity()
                .findViewById(R.id.frgm_detail_olg_package);
            final String uri = appInfo.getPackageSrc();
            final ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                R.drawable.ico_loading, R.drawable.ico_loading);
            mImageLoader.get(uri, listener);
            imageView.setImageUrl(uri, mImageLoader);
        }

        // App title
        final TextView appTitleTextView = (TextView) activity
            .findViewById(R.id.fragm_app_name);
        appTitleTextView.setText(appInfo.getAppTitle());

        // Update VersionName
        final TextView appVersionNameTextView = (TextView) activity
            .findViewById(R.id.fragm_update_version);
        appVersionNameTextView.setText(appInfo.getAppVersionName());

        // Update UpdateDate
        final TextView appUpdateDateTextView = (TextView) activity.
            findViewById(R.id.fragm_update_date);
        appUpdateDateTextView.setText(appInfo.getUpdateDate());

        // Update FileSize
        final TextView appFileSizeTextView = (TextView) activity.
            findViewById(R.id.fragm_update_filesize);
        // The size is a Double, so 12.5 shows as 12.5MB and a whole size such as 30 shows as
        // 30.0MB.
        appFileSizeTextView.setText(appInfo.getFileSize().toString() + "MB");
    }

    private void setSuccessView(final GameApkDetailEntity.Data appInfo) {
        if (getActivity() == null) {
            return;
        }
        // The button needs appInfo for its click, and the observer must exist before updateView
        // hands it the progress bar, so the order matters.
        setExecBtnState();
        startFileObserve();
        updateView();
    }

    private void setExecBtnState() {

        final TextView execBtn = (TextView) getActivity().findViewById(R.id.fragm_detail_bt_exec);
        execBtn.setVisibility(View.VISIBLE);

        // show update button
        execBtn.setText(R.string.update);
        execBtn.setBackgroundResource(R.drawable.btn_detail_update);
        // Each call sets a new click listener in place of the previous one, so repeated replies do
        // not stack downloads.
        execBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                contentDownload();
            }
        });
    }

    private void hideExecBtnState() {
        final TextView execBtn = (TextView) getActivity().findViewById(R.id.fragm_detail_bt_exec);
        execBtn.setVisibility(View.GONE);
    }

    private void showNoUpdateText() {
        final TextView updateText = (TextView) getActivity()
            .findViewById(R.id.fragm_detail_bt_noupdate);
        updateText.setVisibility(View.VISIBLE);
    }
    // endregion

    // region Android System Event
    private void contentDownload() {
        // A click before the reply has arrived does nothing.
        if (appInfo != null) {
            String downloadUrl = appInfo.getDownloadUrl();
            doDownload(downloadUrl);
        }
    }

    private void startFileObserve() {
        String dir = ApplicationNetGameUtil.getDownloadBaseDir(appContext);
        File basedir = new File(dir);
        // mkdirs also creates missing parent directories; its result is not checked.
        if (!basedir.exists()) {
            basedir.mkdirs();
        }

        // DownloadClear
        try {
            // Earlier downloaded APKs are removed before watching starts; a failure here is only
            // printed, and the observer is still set up.
            cleanDownloadedDir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (appInfo != null && !DmmCommonUtil.isEmpty(appInfo.getAppId())) {
            // A retained fragment asks again after a rotation: the earlier observer stops first.
            if (mObserver != null) {
                mObserver.stopWatching();
            }
            mObserver = new DownloadObserver(appContext,
                ApplicationNetGameUtil.getDownloadBaseDir(appContext), appInfo.getAppId());
            mObserver.startWatching();
        }
    }

    private int getDownloadId() {
        if (appInfo == null || DmmCommonUtil.isEmpty(appInfo.getAppId())) {
            return DOWNLOAD_FAIL_ID;
        } else {
            // The id is looked up by app id rather than kept in a field, and 0 from this lookup is
            // read as no download.
            return ApplicationNetGameUtil.getDownloadID(appContext, appInfo.getAppId());
        }
    }
    // endregion

    // region Download Utils
    private void doDownload(final String downloadUrl) {

        // check network connection
        if (!AndroidUtil.isOnline(appContext)) {
            // Offline, nothing is queued and the screen stays on the update button.
            showMsg(getString(R.string.error_network_message));
            return;
        }

        final DownloadRequest.DownloadRequestListener listener = getDownloadRequestListener();
        // The request gets the app detail, the adult flag from the SDK settings, the listener, and
        // the update flag from appUtil.
        final DownloadRequest request = DownloadRequestFactory
            .makeDownloadRequest(appContext, downloadUrl, appInfo, null,
                DmmSdk.getSettings().isAdult(), listener, true, appUtil.hasUpdate());

        // 0 means the client did not accept the request, so the progress box is not shown.
        final int dlId = downloadClient.addDownloadRequest(request);
        if (dlId == DOWNLOAD_FAIL_ID) {
            showMsg(getString(R.string.download_error_noid));
            return;
        }

        showDownloadArea(true);
        registerEventDownloadCancel(dlId);
        // The progress bar is found through getView, while the cancel button is found through
        // getActivity.
        mObserver.addMonitorFile(dlId, (ProgressBar) getView().findViewById(R.id.frgm_detail_progress));
    }

    private DownloadRequest.DownloadRequestListener getDownloadRequestListener() {

        // Paths are computed once, when the listener is built, and captured, so the callbacks act
        // on the file for the app id current at that moment.
        final String folderPath = ApplicationNetGameUtil.getDownloadBaseDir(appContext);
        final String fileName = ApplicationNetGameUtil.getDownloadFileName(appInfo.getAppId());
        final String fullFileName = ApplicationNetGameUtil.getDownloadFullFilePath(
            appContext, appInfo.getAppId());
        DownloadRequest.DownloadRequestListener listener
            = new DownloadRequest.DownloadRequestListener() {
            @Override
            public void downloadSuccess(final DownloadRequest request) {
                // Monitoring stops first, so the observer no longer updates the bar once the file
                // is complete.
                mObserver.removeMonitorFile(request.getId());

                // ダウンロードしたAPKの権限を変更してインストール
                final File downloadApk = new File(folderPath, fileName);
                ApplicationNetGameUtil.chmodCreateApk(downloadApk);
                // Install takes the full path, while the permission change used folder and name;
                // both come from the same app id.
                ApplicationNetGameUtil.install(appContext, fullFileName);
            }

            @Override
            public void downloadFailed(final DownloadRequest request) {
                // The download goes on after the screen is left; then there is no view to update.
                if (getView() != null) {
                    showDownloadArea(false);
                }
                mObserver.removeMonitorFile(request.getId());
                // The toast uses appContext, so it can still show after the view is gone.
                showMsg(appContext.getString(R.string.download_error_general));
                Log.e(TAG, "ダウンロード失敗しました");
            }
        };

        return listener;

    }

    private void showDownloadArea(final boolean show) {
        // The two boxes are opposite: showing progress hides the button box, and hiding it shows
        // the button box again.
        final int downloadVisibility = show ? View.VISIBLE : View.GONE;
        final int execVisibility = show ? View.GONE : View.VISIBLE;

        // showDownloadScreen
        getView().findViewById(R.id.frgm_detail_progressbox).setVisibility(downloadVisibility);
        getView().findViewById(R.id.fragm_detail_execbox).setVisibility(execVisibility);
    }

    private void registerEventDownloadCancel(final int dlId) {
        final View cancelBtn = getActivity().findViewById(R.id.frgm_detail_bt_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancel detaches the progress bar, cancels in the client, then brings the button
                // box back.
                mObserver.removeMonitorFile(dlId);
                downloadClient.cancel(dlId);
                showDownloadArea(false);
            }
        });
    }
    // endregion

    // region View Utils
    private void setFailView(final String msg) {
        showMsg(null); // 定型文言
        if (!DmmCommonUtil.isEmpty(msg)) {
            // The label only goes to the log; the toast text does not depend on it.
            Log.e(TAG, msg);
        }
        // The screen may have been left before the answer came.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
    // endregion

    // region Download precondition Utils
    private void updateView() {
        // getDownloadId is called twice here, once for the check and once for the cancel listener,
        // and both calls use the same app id.
        final long downloadId = getDownloadId();
        if (downloadId != DOWNLOAD_FAIL_ID) {

            showDownloadArea(true);
            registerEventDownloadCancel(getDownloadId());

            // Clearing first leaves only the current download tied to the bar, so repeated resumes
            // do not register it twice.
            mObserver.removeAllMonitorFile();
            mObserver.addMonitorFile(downloadId,
                (ProgressBar) getView().findViewById(R.id.frgm_detail_progress));
        } else {
            showDownloadArea(false);
        }

        // Runs on both branches, so a leftover APK is removed once the app counts as installed.
        deleteApk();
    }

    /**
     * Local Exec Button Status
     */
    private int getExecBtnStatus() {
        final Context context = getActivity().getApplicationContext();
        // The status depends only on whether the package name from the reply is present on the
        // device.
        final boolean isExistsPackage = PackageUtil.isExistsPackage(
            context, appInfo.getPackageName());

        // isInstalled
        if (isExistsPackage) {
            return EXEC_ST_APK_INSTALLED;
        }

        // is Not Purchased
        return EXEC_ST_NOT_PURCHASE;
    }

    private void deleteApk() {
        // True only with an app id, a util built from a reply, and no download that isDownloading
        // reports for that id, so a file still being fetched is kept.
        boolean isApkAvailable = (appInfo != null && !DmmCommonUtil.isEmpty(appInfo.getAppId()))
            && (appUtil != null) && !ApplicationNetGameUtil.isDownloading(
            appContext, appInfo.getAppId());

        if (isApkAvailable && getExecBtnStatus() == EXEC_ST_APK_INSTALLED) {
            final String packageDownloadPath = ApplicationNetGameUtil
                .getDownloadFullFilePath(appContext, appInfo.getAppId());
            final File apkFile = new File(packageDownloadPath);
            if (apkFile.exists() && apkFile.isFile()) {
                // The delete result is not checked, and the log line follows either way.
                apkFile.delete();
                com.galratix.asdk.core.Log.d("DMM", "FILE DELETE");
            }
        }
    }

    private void showMsg(final String msg) {
        // A null or empty message falls back to the generic system error string.
        if (DmmCommonUtil.isEmpty(msg)) {
            Toast.makeText(appContext, appContext.getString(R.string.msg_error_system), Toast.LENGTH_SHORT)
                .show();
        } else {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }
    // endregion

    private ImageLoader.ImageCache getCache() {
        // maxMemory is in bytes, so dividing by 1024 gives kilobytes, and an eighth of that
        // becomes the cache size: a 256 MB limit gives 262144, then 32768.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        return new ImageCacheLoader(cacheSize);
    }

    private void cleanDownloadedDir() throws Exception {
        // Any exception from the delete goes back to startFileObserve, which prints it and carries
        // on.
        ApplicationNetGameUtil.deleteApkFile(appContext);
    }
}
