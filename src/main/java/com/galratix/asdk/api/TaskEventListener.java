package com.galratix.asdk.api;

/**
 * SDKの画面で起きたイベント(TaskEvent)を受け取るリスナーです。
 */
public interface TaskEventListener {

	/**
	 * イベントを受け取ります。
	 * @param event イベント
	 */
	void onEvent(TaskEvent event);
}
