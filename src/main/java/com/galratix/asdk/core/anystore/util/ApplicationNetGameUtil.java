/*
 * Handles the APK files for the app described by a GameApkDetailEntity.Data. It checks whether the
 * installed version is older than the advertised one, builds cache paths for downloaded APKs, and
 * asks DownloadClient whether a content ID has a task. It also deletes old APKs from the cache
 * directory and hands a file to the system installer. hasUpdate relies on the context and appInfo
 * given to the constructor, while the static helpers take a Context on each call. deleteApkFile
 * scans the same directory that getDownloadBaseDir and getDownloadFullFilePath build.
 */
package com.galratix.asdk.core.anystore.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.anystore.download.DownloadClient;
import com.galratix.asdk.core.anystore.download.DownloadTask;
import com.galratix.asdk.core.anystore.entity.GameApkDetailEntity;
import com.galratix.asdk.core.util.DmmCommonUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

/**
 * ネットゲームクラス
 *
 */
public class ApplicationNetGameUtil {
    private static final String TAG = "DMM";

    /** DownloadClientが返す失敗を表す値 */
    private static final int DOWNLOAD_FAIL_ID = 0;
    /** バージョンが無い場合に使用するコード */
    private static final int MAX_VERSION_CD = Integer.MAX_VALUE;

    /** ドット区切り文字 */
    private static final String DOT = ".";
    /** 拡張子：Apk */
    private static final String EXTENSION_APK = ".apk";

    /** Adobe製品かどうか判定するために使用するパッケージ文字列 */
    private static final String ADOBE_PACKAGE_FMT = "air.";

    /** ApkダウンロードPATHフォーマット */
    private static final String DOWNLOAD_DIR_FMT = "%s/apk/";

    /** インスタンス変数定義 */
    private Context context;
    /**
     * Provides the advertised version code and the package name that hasUpdate compares against
     * the installed package.
     */
    private GameApkDetailEntity.Data appInfo;


    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param appInfo 情報
     */
    public ApplicationNetGameUtil(Context context, GameApkDetailEntity.Data appInfo) {
        this.context = context;
        this.appInfo = appInfo;
    }

    public void startApp() { }

    /**
     *<pre>
     * 端末にAirApkファイルを作成
     *</pre>
     * @param apk 対象のファイル
     * @return 成功ならtrue
     */
    public static boolean chmodCreateApk(File apk) {
        boolean result = false;

        try{
            // Looks up FileUtils.setPermissions by reflection. Any failure here or in the
            // invocations below lands in the catch, and the result stays false.
            Class< ? > fileUtils = Class.forName("android.os.FileUtils");
            Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class );

            int rvDir = 0;
            int rv = 0;

            if (apk != null && apk.exists() && apk.getPath() != null) {
                // Strips the file name to get the directory, e.g. "/c/apk/a.apk" becomes
                // "/c/apk/".
                String dirpath = apk.getPath().replace(apk.getName(), "");
                // 00755 is an octal literal that gives the owner rwx and everyone else r-x. The
                // directory is changed first, then the file itself.
                rvDir = (Integer) setPermissions.invoke(null, dirpath, 00755, -1, -1);
                rv = (Integer) setPermissions.invoke(null, apk.getPath(), 00755, -1, -1);
            }
            Log.d(TAG, "FileUtils.setPermissions rv=" + rv + " rvDir=" + rvDir);
            // Set once the reflective lookup succeeds, even when apk is null or missing, in which
            // case rv and rvDir stay 0 and nothing is changed.
            result = true;

        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * アップデートが存在するかどうかチェック
     * @return 存在ならtrue, 存在しないならfalse
     */
    public boolean hasUpdate() {
        int latestVersionCode = appInfo.getAppVersionCode();

        // A latest code of 0 is treated as having no version information, so no update is
        // reported.
        if (latestVersionCode == 0) {
            return false;
        }

        int currentVersionCode = getCurrentVersionCode(appInfo.getPackageName());

        // With installed 5 and latest 7 this is true. For a package that is not installed,
        // getCurrentVersionCode returns Integer.MAX_VALUE, which is never less, so the result is
        // false.
        return currentVersionCode < latestVersionCode;
    }

    /**
     * 現在のバージョンコードを取得します。
     * @param packageName アプリケーションパッケージ(コンテンツID)
     * @return アプリのバージョン
     */
    private int getCurrentVersionCode(String packageName) {
        PackageInfo packageInfo = getPackageInfo(packageName);

        if (packageInfo == null) {
            return MAX_VERSION_CD;
        }

        return packageInfo.versionCode;
    }

    /**
     * パッケージ情報取得
     * @param packageName アプリケーションパッケージ(コンテンツID)
     * @return パッケージ情報
     */
    private PackageInfo getPackageInfo(String packageName) {
        PackageManager manager = context.getPackageManager();

        try {
            // Throws NameNotFoundException when the package is absent, and that is mapped to null.
            // Only versionCode is read from the result.
            return manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Apkダウンロード先のBASEディレクトリを取得する。
     * @param context コンテキスト
     * @return Apkダウンロード先のBASEディレクトリ
     */
    public static String getDownloadBaseDir(Context context) {
        // For a cache directory "/data/x/cache" this gives "/data/x/cache/apk/", with a trailing
        // slash.
        return String.format(DOWNLOAD_DIR_FMT, context.getCacheDir().getAbsoluteFile());
    }

    /**
     * AirファイルのAk側でのダウンロードファイル名を組み立てる。
     * @param contentId コンテンツID
     * @return AirファイルのAir側でのダウンロードファイル名
     */
    public static String getDownloadFileName(String contentId) {
        return contentId + EXTENSION_APK;
    }

    /**
     * Airapkのフルファイルパスを取得する。
     * @param context コンテキスト
     * @param contentId コンテンツID
     * @return Airapkのフルファイルパス
     */
    public static String getDownloadFullFilePath(Context context, String contentId) {
        // The base already ends in "/", so content ID "abc" yields ".../cache/apk//abc.apk".
        return String.format("%s/%s", getDownloadBaseDir(context), getDownloadFileName(contentId));
    }

    /**
     * ダウンロード中かどうかを判定します。
     * @param context コンテキスト
     * @param contentId コンテンツID
     * @return ダウンロード中であれば、true
     */
    public static boolean isDownloading(Context context, String contentId) {
        if (null == context) {
            return false;
        } else if (DmmCommonUtil.isEmpty(contentId)) {
            return false;
        }

        // True when DownloadClient has at least one task for the content ID whose ID is not 0.
        return getDownloadID(context, contentId) != DOWNLOAD_FAIL_ID;
    }

    /**
     * タスクIDを取得します。
     * @param context コンテキスト
     * @param contentId コンテンツID
     * @return タスクID
     */
    public static int getDownloadID(Context context, String contentId) {
        if (DmmCommonUtil.isEmpty(contentId)) {
            return 0;
        }
        int downloadID = 0;
        // When several tasks match, only the first task's ID is returned.
        List<DownloadTask> tasks = DownloadClient.getInstance(context).findDownloadTasksFromContentId(contentId);
        if (tasks.size() > 0) {
            downloadID = tasks.get(0).getId();
        }
        return downloadID;
    }

    /**
     * <pre>
     * ローカルの apk を削除します。
     * ただし、ファイルを作成してから300秒経っているものだけ削除してよしとする。
     * ダウンロード中のファイルは削除しません。
     *
     *</pre>
     * @param context コンテキスト
     * @throws Exception 例外
     */
    public static void deleteApkFile(Context context) throws Exception {
        String apkDirPath = getDownloadBaseDir(context);
        FileListUtil fileListUtil = new FileListUtil();

        File[] child;
        try {
            // An IllegalArgumentException from the listing is logged and treated as nothing to
            // delete.
            child = fileListUtil.listFiles(apkDirPath, FileListUtil.TYPE_FILE);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "LOCAL FILE FAILED");
            return;
        }

        if (child == null || child.length == 0) {
            return;
        }

        DownloadClient client = DownloadClient.getInstance(context);

        for (int i = 0; i < child.length; i++) {

            String filePath = child[i].getAbsolutePath();

            if (child[i].exists() && !child[i].isDirectory()) {
                boolean hasTask = false;

                //ダウンロードタスクに紐づくファイルは削除対象外
                if ((client != null) && (client.getTaskCount() > 0)) {
                    // A file is kept when the client finds a task for its file name and that
                    // task's request carries a non-empty content ID.
                    DownloadTask task = client.findDownloadTaskFromFileName(child[i].getName());
                    if (task != null && !DmmCommonUtil.isEmpty(task.getRequest().getContentId())) {
                        hasTask = true;
                    }
                }

                if (!hasTask) {
                    if (child[i].exists() && child[i].isFile()) {

                        // 300 * 1000L milliseconds is five minutes. The L keeps the arithmetic in
                        // long.
                        Date removeBorder = new Date(System.currentTimeMillis() - 300 * 1000L);
                        Date lastModified  = new Date(child[i].lastModified());

                        // If the border is 12:05:00, a file modified at 12:04 is deleted and one
                        // modified at 12:06 is kept.
                        if (removeBorder.after(lastModified)) {
                            FileUtil.removeFile(filePath);
                            Log.d(TAG, "DELETE");
                        }
                    } else {
                        Log.d(TAG, "FILE NOT FOUND OR DIR");
                    }

                }
            }

        }

    }

    /**
     * APKのインストール処理
     * @param context コンテキスト
     * @param fullFilePath フルファイルパス
     * @return 成功ならtrue
     */
    @SuppressWarnings("deprecation")
    public static boolean install(Context context, String fullFilePath) {
        if (null == context) {
            return false;
        } else if (DmmCommonUtil.isEmpty(fullFilePath)) {
            return false;
        }

        File apk = new File(fullFilePath);
        if (!apk.exists()) {
            return false;
        }

        Uri uri;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("install", "pkg : " + context.getPackageName());
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the context may not be an Activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Older versions pass a plain file URI, together with the APK MIME type, through
            // ACTION_VIEW.
            uri = Uri.fromFile(apk);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // True only means the installer activity was started, not that the installation finished.
        return true;
    }

}
