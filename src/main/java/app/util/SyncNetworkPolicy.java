/*
 * Decides whether a network request may run now. The network mode selects a wifi-only setting from
 * default preferences, and then either wifi or any network must be available.
 */
package app.util;

import android.content.Context;

import app.sync.HttpRequests;

public class SyncNetworkPolicy {
	public static boolean isNetworkAllowedFor(Context context, HttpRequests.NetworkMode networkMode) {
		return isNetworkAllowed(context, isWifiOnlyFor(context, networkMode));
	}

	public static boolean isNetworkAllowed(Context context, boolean wifiOnly) {
		if (wifiOnly)
			return NetworkState.isWifiAvailable(context);
		else
			return NetworkState.isNetworkAvailable(context);
	}
	

	public static boolean isUploadAllowed(Context context) {
		return isNetworkAllowedFor(context, HttpRequests.NetworkMode.UPLOAD);
	}
	
	public static boolean isUploadAllowedNow(Context context) {
		return isNetworkAllowedFor(context, HttpRequests.NetworkMode.UPLOAD);
	}

	public static boolean isWifiOnlyFor(Context context, HttpRequests.NetworkMode networkMode) {
		boolean wifiOnly;
		if (networkMode == HttpRequests.NetworkMode.SYNC)
			wifiOnly = SharedPrefs.getDefaultPrefs(context).getBoolean("sync_wifi_only", false);
		else if (networkMode == HttpRequests.NetworkMode.UPLOAD)
			wifiOnly = (SharedPrefs.getDefaultPrefs(context).getBoolean("sync_wifi_only", false) ||
					SharedPrefs.getDefaultPrefs(context).getBoolean("upload_wifi_only", false)); 
		else
			wifiOnly = false;

		return wifiOnly;
	}
}
