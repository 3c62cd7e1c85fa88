package com.welvavex.agmantra.dbutil;

import android.util.Log;

import com.welvavex.agmantra.logging.Logger;

/**
 * The app's log calls: each writes to the Android log at its level through Logger.
 */
public class DbLog {

	public static void debug(String tag, String msg) {
		Logger.log(true, Logger.LEVEL_DEBUG, tag, msg);
	}

	public static void log(String tag, String msg) {
		Logger.log(true, Logger.LEVEL_INFO, tag, msg);
	}

	public static void log(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public static void warn(String tag, String msg) {
		Logger.log(true, Logger.LEVEL_WARN, tag, msg);
	}

	public static void error(String tag, String msg) {
		Logger.log(true, Logger.LEVEL_ERROR, tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
