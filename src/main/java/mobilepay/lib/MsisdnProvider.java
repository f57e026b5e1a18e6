package mobilepay.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * What the library knows of the phone: operator (MCC/MNC), user and device ids, network state.
 */
public class MsisdnProvider {

	public static class OperatorInfo {
		private final String mcc;
		private final String mnc;

		OperatorInfo(String mcc, String mnc) {
			this.mcc = mcc;
			this.mnc = mnc;
		}

		public String getMcc() { return mcc; }
		public String getMnc() { return mnc; }
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * The serving network's operator code (MCC+MNC, e.g. "24801" gives "248" and "01"), else the SIM's;
	 * both parts are empty when neither is known.
	 */
	public static OperatorInfo getOperatorInfo(Context context) {
		TelephonyManager tm = telephony(context);
		String op = tm == null ? null : tm.getNetworkOperator();
		// Fewer than five characters cannot hold a three-digit MCC and a two-digit MNC, so the
		// SIM's code is tried instead.
		if ((op == null || op.length() < 5) && tm != null)
			op = tm.getSimOperator();
		if (op == null || op.length() < 5)
			return new OperatorInfo("", "");
		// The MCC is always the first three digits and the MNC is the rest, two or three digits;
		// e.g. "310260" gives "310" and "260".
		return new OperatorInfo(op.substring(0, 3), op.substring(3));
	}

	public static boolean hasOperator(Context context) {
		// True only when a code of five or more characters was found, since otherwise the MCC is
		// empty.
		return !TextUtils.isEmpty(getOperatorInfo(context).getMcc());
	}

	/**
	 * The phone number when the phone tells it, otherwise the library's user id.
	 */
	public static String getMsisdn(Context context) {
		String number = null;
		// Reading the line number can need a phone permission; without it the SecurityException is
		// logged and the user id is used instead.
		try {
			TelephonyManager tm = telephony(context);
			number = tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			Log2.Logger.debug("phone number not readable");
		}
		return TextUtils.isEmpty(number) ? getUserId(context) : number;
	}

	/**
	 * A random id made on first use and kept in the library's preferences.
	 */
	public static synchronized String getUserId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
		String id = prefs.getString("user_id", null);
		if (id == null) {
			// 32 hex characters: the UUID without its dashes.
			id = UUID.randomUUID().toString().replace("-", "");
			// Written at once with commit(), and the method is synchronized, so two first callers
			// in this process cannot each make and return a different id.
			PrefsEditor.save(prefs.edit().putString("user_id", id));
		}
		return id;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * "wifi", "mobile" ... for the active network, "none" without one.
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Type names from the platform, lower-cased; e.g. "WIFI" becomes "wifi".
		return info == null ? "none" : info.getTypeName().toLowerCase();
	}

	public static boolean hasNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		// An active network that is still connecting counts as no network.
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isAirplaneMode(Context context) {
		// A missing setting reads as 0, which means not in airplane mode.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean isRoaming(Context context) {
		TelephonyManager tm = telephony(context);
		// False when the phone has no telephony service.
		return tm != null && tm.isNetworkRoaming();
	}
}
