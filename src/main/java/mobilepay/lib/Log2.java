/*
 * Offers several equal entry points to the same log levels: instance methods on the shared
 * Channel, and static methods on Logger, Debug and Log2 itself. Debug.log, Logger.debug, log and
 * debug all go to Log.d, so callers choose a style, not a level.
 */
package mobilepay.lib;

import android.util.Log;

/**
 * The library's log: every form below writes to the Android log under the tag "mp".
 */
public class Log2 {
	private static final String TAG = "mp";

	/**
	 * Channel holds no state, so this single instance serves every caller.
	 */
	public static final Channel logger = new Channel();

	public static class Channel {
		public void info(String msg) { Log.i(TAG, msg); }
		public void warn(String msg) { Log.w(TAG, msg); }
		public void error(String msg) { Log.e(TAG, msg); }
	}

	public static class Logger {
		public static void debug(String msg) { Log.d(TAG, msg); }
		public static void warn(String msg) { Log.w(TAG, msg); }
		public static void warn(String msg, Throwable t) { Log.w(TAG, msg, t); }
		public static void error(String msg) { Log.e(TAG, msg); }
	}

	public static class Debug {
		public static void log(String msg) { Log.d(TAG, msg); }
		public static void log(String msg, Throwable t) { Log.d(TAG, msg, t); }
		public static void warn(String msg) { Log.w(TAG, msg); }
		public static void warn(String msg, Throwable t) { Log.w(TAG, msg, t); }
		public static void error(String msg) { Log.e(TAG, msg); }
	}

	public static void log(String msg) { Log.d(TAG, msg); }
	public static void debug(String msg) { Log.d(TAG, msg); }
	public static void warn(String msg) { Log.w(TAG, msg); }
	public static void logWarning(String msg, Throwable t) { Log.w(TAG, msg, t); }
	/**
	 * The throwable's string form, or "null", becomes the message, so the stack trace still has a
	 * heading line.
	 */
	public static void logException(Throwable t) { Log.e(TAG, String.valueOf(t), t); }
	public static void logException(String msg, Throwable t) { Log.e(TAG, msg, t); }
}
