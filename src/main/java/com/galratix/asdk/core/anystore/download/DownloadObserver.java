/*
 * Watches a download directory and, when a file there is modified, moves the progress bars
 * registered for tasks that belong to one content id. The UI side registers bars with
 * addMonitorFile under a DownloadClient task id. onEvent looks each id up in the DownloadClient
 * singleton and updates the bar when the modified file name matches that task's request. Only
 * MODIFY events act, although the observer also subscribes to close, open, move and delete events.
 */
package com.galratix.asdk.core.anystore.download;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;

import com.galratix.asdk.core.anystore.util.ApplicationNetGameUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadObserver extends FileObserver {

    private static final String TAG = "GameStore DownloadObserver";

    private static final int FLAGS = FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.OPEN | FileObserver.MOVED_FROM | FileObserver.DELETE;
    private Context mContext;
    private String mContentId;
    /**
     * The UI thread adds and removes entries while the observer's thread walks them.
     */
    private CopyOnWriteArrayList<MonitoringFile> mFiles;
    /**
     * Holds the last progress value written, in units of 1024 bytes. It is shared by every
     * monitored file, so a bar moves only when its value beats the highest value set so far on
     * this observer.
     */
    private int oldSetProgress;

    protected static final BigDecimal ONE_KB = BigDecimal.valueOf(1024);

    protected final static BigDecimal ONE_MB = BigDecimal.valueOf(1024);

    public DownloadObserver(Context context, String path, String contentId) {
        super(path, FLAGS);
        mContext = context;
        mContentId = contentId;

        mFiles = new CopyOnWriteArrayList<MonitoringFile>();
        oldSetProgress = 0;

        // Checks the app's download base directory rather than the path given to super; if that
        // directory is missing, this is only logged and construction continues.
        if (!new File(ApplicationNetGameUtil.getDownloadBaseDir(context)).exists()) {
            Log.e(TAG, "Monitor File isn't exists!");
        }
    }

    public void onEvent(int event, String path) {
        // Events without a file name are ignored.
        if (path == null) return;

        switch(event) {
            case FileObserver.MODIFY:
                for (final MonitoringFile monitoringFile : mFiles) {
                    DownloadTask task = DownloadClient.getInstance(mContext).findDownloadTaskFromId(monitoringFile.getId());

                    if (task != null) {
                        DownloadRequest request = task.getRequest();
                        boolean isTarget;
                        // A request with an app id is matched on it, otherwise on its content id;
                        // in both cases path, which is relative to the watched directory, must
                        // equal the request's file name.
                        if (request == null)
                            isTarget = false;
                        else if (request.getAppId() != null)
                            isTarget = request.getAppId().equals(mContentId) && path.equals(request.getFileName());
                        else
                            isTarget = request.getContentId().equals(mContentId) && path.equals(request.getFileName());

                        if (request != null && isTarget) {
                            BigDecimal fileSize = new BigDecimal(task.getDownloadFileSize());
                            // Both sizes are converted to units of 1024 bytes: 5,242,880 bytes
                            // downloaded of 10,485,760 gives progress 5120 of max 10240, and
                            // intValue drops any fraction.
                            BigDecimal progress = (new BigDecimal(task.getDownloadedSize())).divide(ONE_KB);
                            BigDecimal max = fileSize.divide(ONE_KB);
                            int setProgress = progress.intValue();
                            // 前回設定値より大きい場合のみProgressBarを更新する
                            if (setProgress > oldSetProgress) {
                                monitoringFile.getProgress().setProgress(setProgress);
                                // 一応基準値のmaxも更新する
                                monitoringFile.getProgress().setMax(max.intValue());
                                // 前回設定値として保存する
                                oldSetProgress = setProgress;
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * Returns true if any monitored entry has this task id.
     */
    public boolean isContained(long id) {

        for (MonitoringFile file : mFiles) {
            if (id == file.getId())
                return true;
        }
        return false;
    }

    public void addMonitorFile(long id, ProgressBar progress, Button button) {
        MonitoringFile item = new MonitoringFile();
        item.setId(id);
        item.setProgress(progress);
        item.setButton(button);
        mFiles.add(item);
    }

    public void addMonitorFile(long id, ProgressBar progress) {
        addMonitorFile(id, progress, null);
    }

    public void removeMonitorFile(long id) {
        // Removes only the first entry with this id; CopyOnWriteArrayList allows removal while it
        // is being iterated.
        for (MonitoringFile file : mFiles) {
            if (file.getId() == id) {
                mFiles.remove(file);
                return;
            }
        }
    }

    public void removeAllMonitorFile() {
        mFiles.clear();
    }

    public CopyOnWriteArrayList<MonitoringFile> getMonitorFiles() {
        return mFiles;
    }

    public Context getContext() {
        return mContext;
    }

    public String getContentId() {
        return mContentId;
    }

    /**
     * Pairs a DownloadClient task id with the widgets registered for it; onEvent only touches the
     * progress bar.
     */
    public class MonitoringFile {
        private long id;
        private ProgressBar progress;
        private Button button;

        public void setId(long id) {
            this.id = id;
        }

        public void setProgress(ProgressBar progress) {
            this.progress = progress;
        }

        public void setButton(Button button) {
            this.button = button;
        }

        public long getId() {
            return id;
        }

        public ProgressBar getProgress() {
            return progress;
        }

        public Button getButton() {
            return button;
        }
    }
}
