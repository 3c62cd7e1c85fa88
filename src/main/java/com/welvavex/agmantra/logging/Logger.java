/*
 * Static helper that passes a message to android.util.Log at a chosen level, only when the
 * caller's debug flag is true.
 */
package com.welvavex.agmantra.logging;

import android.util.Log;

/**
 * Writes to the Android log at the given level when the debug flag is set.
 */
public class Logger {

	/**
	 * These codes only pick which Log method is called; their numeric order is not a severity
	 * order.
	 */
	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_ERROR = 2;
	public static final int LEVEL_VERBOSE = 3;
	public static final int LEVEL_WARN = 4;
	public static Logger instance = null;

	public static void log(boolean debug, int level, String tag, String msg) {
		if (debug) {
			switch (level) {
			case LEVEL_DEBUG:
				Log.d(tag, msg);
				break;
			case LEVEL_ERROR:
				Log.e(tag, msg);
				break;
			case LEVEL_INFO:
				Log.i(tag, msg);
				break;
			case LEVEL_VERBOSE:
				Log.v(tag, msg);
				break;
			case LEVEL_WARN:
				Log.w(tag, msg);
				break;
			// Level codes outside 0 to 4 are dropped without logging.
			default:
				break;
			}
		}
	}
}
