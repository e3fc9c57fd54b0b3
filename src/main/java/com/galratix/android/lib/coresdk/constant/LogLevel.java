/*
 * Maps log levels to android.util.Log priorities, so a configured level can decide whether a
 * message of another level is written.
 */
package com.galratix.android.lib.coresdk.constant;

import android.util.Log;

import com.galratix.android.lib.coresdk.utility.StringUtil;

import java.util.Locale;

/**
 * ログレベルの定義
 *   V : Verbose
 *   D : Debug
 *   I : Info
 *   W : Warning
 *   E : Error
 *
 * android.util.Log クラスのレベルと対応付け
 */
public enum LogLevel {
	VERBOSE(Log.VERBOSE),
	DEBUG(Log.DEBUG),
	INFO(Log.INFO),
	WARNING(Log.WARN),
	ERROR(Log.ERROR),
	NONE(-1);

	private int level;

	private LogLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Output happens when this level is active and no higher than the message level. For example,
	 * DEBUG.isOutput(ERROR) compares 3 <= 6 and is true, while NONE on either side, or a null
	 * argument, gives false.
	 */
	public boolean isOutput(LogLevel logLevel) {
		if(logLevel == null) {
			return false;
		} else if(NONE.getLevel() < this.level && this.level <= logLevel.getLevel()) {
			return true;
		} else {
			return false;
		}
	}



    // ----------
	// Static
    // ----------
	/**
	 * ログレベルを取得する(デフォルト=NONE)
	 */
	public static LogLevel getLogLevel(String logLevel) {
		if(StringUtil.isEmpty(logLevel)) {
			return NONE;
		}
		// Matches constant names ignoring case, so "debug" gives DEBUG, while "WARN" matches
		// nothing and gives NONE, as empty input does.
		for(LogLevel level : values()) {
			if(level.name().equals(logLevel.toUpperCase(Locale.ROOT))) {
				return level;
			}
		}
		return NONE;
	}
}
