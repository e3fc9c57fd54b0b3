/*
 * Keeps one process-wide list of running download tasks, caps it at three, and starts each new
 * DownloadTask with a listener that shows toasts and removes the task from the list when it
 * finishes or is cancelled. addDownloadRequest checks the cap. start then skips a file that is
 * already on disk if its URL is still downloading, gives the task the next free id and executes
 * it. Callers find tasks by id, URL, file name or content id, and DownloadObserver looks tasks up
 * here by id to draw progress.
 */
package com.galratix.asdk.core.anystore.download;

import android.content.Context;
import android.widget.Toast;

import com.galratix.asdk.R;
import com.galratix.asdk.core.util.DmmCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class DownloadClient {
	private final List<DownloadTask> tasks;
	private final Context context;
	/**
	 * Created on the first getInstance call; the context passed then is kept, and contexts passed
	 * to later calls are ignored.
	 */
	private static DownloadClient INSTANCE;

	public synchronized static DownloadClient getInstance(final Context context) {
		if (INSTANCE == null) {
			INSTANCE = new DownloadClient(context);
		}
		return INSTANCE;
	}
	private DownloadClient(final Context context) {
		this.context = context;
		this.tasks = new LinkedList<DownloadTask>();
	}

	/**
	 * 現在処理中のダウンロードタスクの数を取得します
	 */
	public int getTaskCount() {
		return this.tasks.size();
	}

	/**
	 * ダウンロードリクエストをこのクライアントに追加します。<br>
	 * 追加されたリクエストは直ちにリクエストされたコンテンツのダウンロードを行います。
     * @return ダウンロードのジョブID。上限超過または重複していた場合は0
	 */
	public synchronized int addDownloadRequest(final DownloadRequest request) {
		// Returns 0 to refuse; a started task gets its id from getNewId, which starts at 1, so
		// callers can tell the two cases apart.
		int maxCount = getMaxDownloadCount();
		int taskCount = getTaskCount();
		if (taskCount >= maxCount) {
			Toast.makeText(this.context, R.string.download_limit_over, Toast.LENGTH_LONG).show();
			return 0;
		}
		return start(request);
	}

	private int start(final DownloadRequest request) {

        // ファイルが既に存在し、同じURLのタスクを実行中の場合はダウンロードせず、0をかえす
        if (new File(request.getDownloadDirPath(), request.getFileName()).exists()
                && findDownloadTaskFromUrl(request.getUrl()) != null) {
			return 0;
		}

		final int newId = getNewId();

        final DownloadTask.DownloadTaskListener taskListener = new DownloadTask.DownloadTaskListener() {

            @Override
            public void onPreExecute(final DownloadTask task) {
                Toast.makeText(
                        task.getContext(), task.getRequest().getTitle() + task.getContext().getString(R.string.download_start_from_browser_title), Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onCancelled(final DownloadTask task) {
                Toast.makeText(
                        task.getContext(), task.getRequest().getTitle()
                                + task.getContext().getString(R.string.download_cancel_from_browser_title), Toast.LENGTH_LONG).show();
                // Removing the task here frees a slot for the limit check in addDownloadRequest.
                tasks.remove(task);
            }

            @Override
            public void onPostExecute(final DownloadTask task,
                    final Boolean result) {
                if (result) {
                    Toast.makeText(
                            task.getContext(), task.getRequest().getTitle()
                                    + task.getContext().getString(R.string.download_end_from_browser_title), Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(
                            task.getContext(), task.getRequest().getTitle()
                                    + task.getContext().getString(R.string.download_error_from_browser_title), Toast.LENGTH_LONG)
                            .show();

                    // A failed task gets a second toast naming the cause; any other error status
                    // gets only the generic failure toast.
                    switch (task.getErrorStatus()) {
                        case STORAGE:
                            Toast.makeText(task.getContext(), R.string.download_storage_over, Toast.LENGTH_LONG).show();
                            break;
                        case CONNECT:
                            Toast.makeText(task.getContext(), R.string.error_network_message, Toast.LENGTH_LONG).show();
                            break;
                        case SYSTEM:
                            Toast.makeText(task.getContext(), R.string.error_system_message, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }

				}
				tasks.remove(task);
			}
		};

        final DownloadTask newTask = new DownloadTask(context, request, newId, taskListener);
		// The task is listed before execute, so lookups by id, such as DownloadObserver's, can
		// find it as soon as it runs.
		tasks.add(newTask);
		newTask.execute();

		return newId;
	}

	/**
	 * ダウンロードタスクをキャンセルします。
	 */
	public void cancel(final int id) {
		final DownloadTask target = findDownloadTaskFromId(id);
		if (target != null) {
			// Only asks the task to stop; removal from the list happens in onCancelled. An unknown
			// id does nothing.
			target.cancel(true);
		}
	}

	private int getNewId() {
		// Returns one more than the highest live id: tasks 1 and 3 give 4, and an empty list gives
		// 1. Ids of finished tasks can be handed out again.
		int result = 1;
		for (final DownloadTask task : this.tasks) {
			if (task.getId() >= result) {
				result = task.getId() + 1;
			}
		}
		return result;
	}

	/**
	 * The first match wins; returns null when no listed task has exactly this URL.
	 */
	public DownloadTask findDownloadTaskFromUrl(final String url) {
		for (final DownloadTask task : this.tasks) {
			if (task.getRequest().getUrl().equals(url)) {
				return task;
			}
		}
		return null;
	}

	public DownloadTask findDownloadTaskFromId(final long id) {
		for (final DownloadTask task : this.tasks) {
			if (task.getId() == id) {
				return task;
			}
		}
		return null;
	}

    public DownloadTask findDownloadTaskFromFileName(final String fileName) {
        // A name that DmmCommonUtil.isEmpty treats as empty returns null without scanning.
        if (DmmCommonUtil.isEmpty(fileName))
            return null;

        for (final DownloadTask task : this.tasks) {
            if (fileName.equals(task.getRequest().getFileName())) {
                return task;
            }
        }
        return null;
    }

    public List<DownloadTask> findDownloadTasksFromContentId(String contentId) {
        // Unlike the other lookups, this one returns every match, and it returns an empty list
        // rather than null when nothing matches.
        List<DownloadTask> downloadTask = new ArrayList<DownloadTask>();
        if (DmmCommonUtil.isEmpty(contentId))
            return downloadTask;

        for (final DownloadTask task : this.tasks) {
            if (contentId.equals(task.getRequest().getContentId())) {
                downloadTask.add(task);
            }
        }
        return downloadTask;
    }

	private int getMaxDownloadCount(){
	    // ダウンロードタスクの数が3個を上限にする
	    return 3;
	}
}
