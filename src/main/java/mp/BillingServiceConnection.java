package mp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once the billing service is bound, the screen listens to it and fetches the service configuration
 * (unless it has it or a fetch is running); without service id and secret the screen ends.
 */
class BillingServiceConnection implements ServiceConnection {
	private final MpActivity activity;

	BillingServiceConnection(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		MpActivity a = activity;
		a.billingService = ((MpService.LocalBinder) service).getService();
		// The listener is set before any fetch, so the service's outcomes reach this screen.
		a.billingService.setListener(a);
		// On a later reconnect, neither a second fetch nor a refetch of a config already held may
		// start.
		if (a.serviceInfo != null || a.fetching)
			return;
		if (a.initFetcher()) {
			a.fetching = true;
			a.fetcher.fetch(a, a.serviceId, a.appSecret);
		} else {
			// A false initFetcher ends the screen with its payment as it stands.
			a.onPaymentDone(a.payment);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared so that callers see null instead of a disconnected service.
		activity.billingService = null;
	}
}
