package mp;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The payment library's usage events. No analytics service is reachable here, so events go to the
 * Android log (tag "mp.analytics") only.
 */
public class Analytics {
	private static final String TAG = "mp.analytics";

	public static void init(Context context) {
		// Only the package name is logged; nothing is sent anywhere.
		Log.d(TAG, "session for " + context.getPackageName());
	}

	public static void track(String name, Object value) {
		Log.d(TAG, name + ": " + value);
	}

	public static void send(String event) {
		Log.d(TAG, event);
	}

	public static void send(String event, Map params) {
		// Maps go through track, so they print by their toString().
		track(event, params);
	}

	public static void logEvent(String event) {
		send(event);
	}

	public static void logEvent(String event, Map params) {
		track(event, params);
	}

	public static void trackEvent(String event) {
		send(event);
	}

	public static void trackEventData(String event, Map params) {
		track(event, params);
	}

	public static void trackValue(String name, String value) {
		track(name, value);
	}

	/**
	 * The distribution channel the app reports; none is set.
	 */
	public static String getChannel(Context context) {
		// Always null, so getChannelId is null too; callers must accept that.
		return null;
	}

	public static String getChannelId(Context context) {
		return getChannel(context);
	}
}
