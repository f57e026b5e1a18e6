package mp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class MpUtils {
	/**
	 * Status broadcasts go out unless the app named a broadcast permission (preference
	 * "broadcast_permission") that it does not hold.
	 */
	public static boolean isPaymentBroadcastEnabled(Context context) {
		String permission = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getString("broadcast_permission", "");
		// An empty or missing preference means no permission was named, so broadcasts stay on.
		return TextUtils.isEmpty(permission)
				|| context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
