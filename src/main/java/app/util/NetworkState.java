/*
 * Both checks ask ConnectivityManager for the active network afresh on each call, so nothing is
 * cached between calls.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for SyncNetworkPolicy: whether the active network is connected, and whether it is
 * Wi-Fi.
 */
public class NetworkState {
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo network = getActiveNetwork(context);
		return network != null && network.isConnected();
	}

	public static boolean isWifiAvailable(Context context) {
		NetworkInfo network = getActiveNetwork(context);
		// A connected non-Wi-Fi network gives false here while isNetworkAvailable gives true.
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and a missing default network both give null, which both checks treat
		// as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
