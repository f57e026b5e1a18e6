/*
 * Thin wrapper over android.util.Log using either a fixed default tag or a caller's tag; trace
 * calls are accepted but produce no output, while error, info and warning go to logcat.
 */
package app.util;

import android.util.Log;

public class Logger {
	/**
	 * Default tag for calls that take no tag.
	 */
	private static final String TAG = "ee.almemex";

	// Trace output is disabled: the trace methods do nothing.
	public static void logTraceWithTag(String tag, String message) {}
	
	public static void logTraceException(String message, Exception ex) {}
	
	public static void logTraceWithTagException(String tag, String message, Exception ex) {}
	
	public static void logTrace(String message) {}
	
	public static void logErrorWithTag(String tag, String message) {
		Log.e(tag, message);
	}
	
	public static void logError(String message) {
		Log.e(TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}
	
	public static void logInfoWithTag(String tag, String message) {
		Log.i(tag, message);
	}
	
	public static void logWarning(String message) {
		Log.w(TAG, message);
	}
	
	public static void logWarningWithException(String message, Exception e) {
		Log.w(TAG, message, e);
	}


}
