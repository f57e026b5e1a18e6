package app.exit;

import android.app.Activity;
import android.content.Context;

/**
 * The hidden exit of the main menu (quick taps on the logo): closes the app's screens and ends
 * its process, as DeviceUtils.launchAndExit does after a restart.
 */
public class ExitHelper {
	public static void handleAppExit(Context context) {
		// A context that is not an activity skips finishing screens; the process is ended either
		// way.
		if (context instanceof Activity) {
			((Activity) context).finishAffinity();
		}
		Runtime.getRuntime().exit(0);
	}
}
