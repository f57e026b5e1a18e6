package payment.lib.model;

import android.content.Context;

/**
 * Receives the outcome of an action as a result string and a message.
 */
public interface ActionListener {
	public void setListener(final ServiceFetcher.FetchListener fetchListener);
	public void onResult(Context context, String result, String message);
}
