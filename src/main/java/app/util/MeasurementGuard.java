/*
 * Decides whether a measurement may go ahead, using account preferences. Checks run in a fixed
 * order, and the first one that fails shows its warning dialog and returns false: a disabled flag,
 * then a stored API error code, then, only when a measurement is given, completeness of its files.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import f6.WarningDialogs;
import app.geometry.Measurement;

public class MeasurementGuard {
	public static boolean isMeasurementAllowed(Context context) {
		return checkMeasurementAllowed(context, null, false);
	}
	
	public static boolean isMeasurementAllowedFor(Context context, Measurement measurement) {
		return checkMeasurementAllowed(context, measurement, true);
	}
	
	public static boolean checkMeasurementAllowed(Context context, Measurement measurement, boolean measurementProvided) {
		SharedPreferences preferences = SharedPrefs.getAccountPrefs(context);
		preferences.getBoolean("is_personal", true);
		if (preferences.getBoolean("measurement_disabled_last_online", false)) {
			WarningDialogs.createLastOnlineDisabledAlert(context).show();
			return false;
		}
		if (preferences.contains("api_error")) {
			// The stored error code is shown; -1 is only the default for an absent key, which
			// contains has already ruled out.
			WarningDialogs.createApiErrorAlert(context, preferences.getInt("api_error", -1)).show();
			return false;
		}
		if (measurementProvided && !MeasurementFilesKt.isMeasurementComplete(context, measurement)) {
			WarningDialogs.createImageTamperedAlert(context).show();
			return false;
		}
		
		return true;
	}
}
