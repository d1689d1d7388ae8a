/*
 * Forwards each log level to android.util.Log under the given tag, and does nothing at all when
 * Constants.LOGGING is off.
 */
package biz.mitetra.cartoon.utils;

import android.util.Log;

/**
 * Log wrapper, silent when Constants.LOGGING is off. Safe from any thread.
 */
public final class Logger {

	private Logger() {
	}

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into the text null.
		if (Constants.LOGGING) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (Constants.LOGGING) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (Constants.LOGGING) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (Constants.LOGGING) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (Constants.LOGGING) Log.e(tag, String.valueOf(msg));
	}
}
