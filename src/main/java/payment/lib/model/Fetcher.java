package payment.lib.model;

import android.content.Context;

/**
 * Fetches a service's configuration and hands it to the listener set.
 */
public interface Fetcher {
	/**
	 * Set the listener before calling fetch; the configuration is handed to it.
	 */
	public void setListener(final ServiceFetcher.FetchListener fetchListener);
	public void fetch(Context context, String serviceId, String secret);
}
