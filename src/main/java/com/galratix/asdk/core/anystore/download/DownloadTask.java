/*
 * Downloads one file from a request's URL into the request's directory on a background thread, and
 * resumes from the bytes already on disk. doInBackground gets the size with a HEAD request,
 * creates the file or accepts one that is already complete, and checks free space. It may fire a
 * one-off logging request, then streams a ranged GET into the file. The size, offset, percent and
 * error fields are written on the worker thread and read through the getters. onPreExecute gives
 * the request its id before any callback, and onPostExecute notifies the request's listener before
 * the task's own listener.
 */
package com.galratix.asdk.core.anystore.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;

import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.util.DmmCommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    private static final int BUFFER_SIZE = 1024 * 4;

    private static final String REQUEST_METHOD = "GET";

    private static final String REQUEST_PROPERTY_KEY_RANGE = "Range";
    private static final String REQUEST_PROPERTY_VALUE_FORMAT = "bytes=%d-%d";

    private static final String REQUEST_PROPERTY_KEY_COOKIE = "Cookie";

    /**
     * AsyncTask runs these callbacks on the UI thread; onCancelled replaces onPostExecute once the
     * task is cancelled.
     */
    public interface DownloadTaskListener {
        void onPreExecute(DownloadTask task);

        void onPostExecute(DownloadTask task, Boolean result);

        void onCancelled(DownloadTask task);
    }

    /**
     * SYSTEM marks a malformed GET URL, STORAGE too little free space, and CONNECT an IOException
     * in the HEAD or GET request. Other failures leave NONE in place.
     */
    public enum ErrorStatus {
        NONE, SYSTEM, STORAGE, CONNECT
    }

    private final Context context;
    private final DownloadRequest request;
    private final int id;

    /**
     * Total size reported by the HEAD request; -1 or below stops the download.
     */
    private long downloadFileSize;
    /**
     * Bytes already in the file, which is the resume offset, plus every byte written since.
     */
    private long downloadedSize;
    /**
     * Last whole percentage published, used so progress is only pushed when it rises.
     */
    private int progress;

    private DownloadTaskListener listener;

    private ErrorStatus errorStatus;

    /**
     * The listener may be null; every callback checks it before use.
     */
    public DownloadTask(Context context, DownloadRequest request, int id, DownloadTaskListener listener) {
        this.context = context;
        this.request = request;
        this.id = id;
        this.listener = listener;
        this.errorStatus = ErrorStatus.NONE;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.request.setId(id);
        if (this.listener != null) {
            this.listener.onPreExecute(this);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean resultFlag = false;
        // ファイルサイズ取得
        downloadFileSize = getFileSize();
        if (downloadFileSize < 0) { // failed to get
            Log.d("DLTASK","failed to get download filesize");
            return false;
        }

        // ファイルの作成・ダウンロード対象ファイルサイズの用意
        final File downloadDirectory = new File(this.request.getDownloadDirPath());
        final File downloadFile = new File(downloadDirectory, this.request.getFileName());

        // The result is ignored; if the directory can't be made, createNewFile throws and the task
        // fails.
        downloadDirectory.mkdirs(); // まとめて作れるやつ

        if (!downloadFile.exists()) {
            try {
                downloadFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // The existing length becomes the offset for the Range header below.
            downloadedSize = downloadFile.length();
            if (downloadedSize == downloadFileSize) {
                return true;
            }
        }

        // ダウンロードするファイルのサイズの空き容量を調べる
        if (checkFileSize(this.request.getDownloadDirPath(), downloadFileSize - downloadedSize)) {
            errorStatus = ErrorStatus.STORAGE;
            return false; // 空き容量不足
        }

        /*************************************************************************************/
        // olg-log
        /*************************************************************************************/
        if (downloadedSize == 0 && this.request.isOlg() && !this.request.isUpdExt()) {
            HttpURLConnection olglogUrlConnection = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                // Adds "&time=" and a yyyyMMddHHmmss stamp, so appUrl must already carry a query
                // string.
                URL olgLogurl = new URL(String.format("%s&time=%s", this.request.getAppUrl(), sdf.format(new Date())));
                olglogUrlConnection = (HttpURLConnection) olgLogurl.openConnection();
                olglogUrlConnection.connect();
                // getResponseCode forces the request; the code is only logged and never checked.
                Log.d(DownloadTask.class.getSimpleName(), "DMM OLG Log Connection ResponseCode:" + olglogUrlConnection.getResponseCode());

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;

            } catch (IOException e) {
                e.printStackTrace();
                return false;

            } finally {
                if (olglogUrlConnection != null) {
                    olglogUrlConnection.disconnect();
                }
            }
        }

        /*************************************************************************************/

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(this.request.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(REQUEST_METHOD);
            // For a 1000-byte file with 400 bytes on disk, this sends "bytes=400-1000".
            urlConnection.setRequestProperty(REQUEST_PROPERTY_KEY_RANGE, String.format(REQUEST_PROPERTY_VALUE_FORMAT, downloadedSize, downloadFileSize));
            if(!DmmCommonUtil.isEmpty(request.getLicenseUID())){
                urlConnection.setRequestProperty(REQUEST_PROPERTY_KEY_COOKIE, String.format("%s=%s", "licenseUID", request.getLicenseUID()));
            }

            urlConnection.connect();
            // Any other status leaves resultFlag false and errorStatus at NONE.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

                inputStream = urlConnection.getInputStream();
                // Append mode keeps the resumed bytes after the ones already written. A server that
                // ignores the range sends the whole file (200), which replaces the partial one.
                boolean resumed = urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!resumed) {
                    // The server sends the full file, so counting restarts from zero to match the
                    // truncated file.
                    downloadedSize = 0;
                }
                outputStream = new FileOutputStream(downloadFile, resumed);

                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    // キャンセルされた場合、またはファイルが削除された場合は中断する
                    if (isCancelled()) {
                        // A cancelled download drops its partial file, so the next run starts from
                        // scratch.
                        downloadFile.delete();
                        return false;
                    }

                    // A file deleted from outside stops the loop without setting an error status.
                    if (!downloadFile.exists()) {
                        return false;
                    }

                    outputStream.write(buffer, 0, count);
                    this.downloadedSize += count;

                    if (downloadFileSize > 0 && downloadedSize > 0) {
                        // With 512 of 2048 bytes written, rate is 25.0 and progress becomes 25.
                        // The cast drops the fraction, so progress changes at most once per whole
                        // percent.
                        double rate = (double) downloadedSize / (double) downloadFileSize * 100.0;
                        int currentProgress = (int) rate;
                        if (currentProgress > progress) {
                            progress = currentProgress;
                            // onProgressUpdate does no more than call super, so these calls
                            // currently have no visible effect.
                            publishProgress();
                        }
                    }
                }
                // Only a download the server answered with the file succeeds.
                resultFlag = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errorStatus = ErrorStatus.SYSTEM;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = ErrorStatus.CONNECT;
        } finally {
            // Runs on both success and failure, so the connection and both streams are released on
            // every path that reaches the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultFlag;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Cancelled tasks never reach this method, so cancellation is reported only through
        // onCancelled.
        if (result) {
            if (this.request.getListener() != null) {
                this.request.getListener().downloadSuccess(this.request);
            }
        } else {
            if (this.request.getListener() != null) {
                this.request.getListener().downloadFailed(this.request);
            }
        }
        if (this.listener != null) {
            this.listener.onPostExecute(this, result);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.listener != null) {
            this.listener.onCancelled(this);
        }
    }

    /**
     * Asks for the size with a HEAD request. On IOException it returns -1 (failed to get) and sets
     * errorStatus to CONNECT.
     */
    private long getFileSize() {

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(this.request.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            // getContentLength returns -1 when the server sends no usable length, which the caller
            // treats as a failure too.
            return urlConnection.getContentLength();

        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = ErrorStatus.CONNECT;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return -1;
    }

    public DownloadTaskListener getListener() {
        return listener;
    }

    public void setListener(DownloadTaskListener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public DownloadRequest getRequest() {
        return request;
    }

    public int getId() {
        return id;
    }

    public long getDownloadFileSize() {
        return downloadFileSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    /**
     * ファイルサイズ分の空き容量があるかチェック<br>
     *
     * @param filePath チェック対象のファイル
     * @param fileSize チェック対象サイズ
     * @return True:空き容量なし、false:空き容量あり
     */
    public static Boolean checkFileSize(String filePath, long fileSize) {

        if (DmmCommonUtil.isEmpty(filePath)) {
            return true;
        }

        StatFs stats = new StatFs(filePath);
        long block = stats.getBlockSize();
        long availBlock = stats.getAvailableBlocks();
        // block is a long, so the product cannot overflow int before the division to KiB.
        long availSize = (block * availBlock) / 1024;

        // Both sides are compared in whole KiB. With 4096-byte blocks and 10 free blocks,
        // availSize is 40. A need of 41000 bytes gives 41000 / 1024 = 40, and 40 > 40 is false, so
        // it reports enough space.
        if ((fileSize / 1024) > availSize) {
            return true;
        }
        return false;
    }
}
