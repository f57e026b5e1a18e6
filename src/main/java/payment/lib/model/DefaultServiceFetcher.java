package payment.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The fetcher of the payment screen: fetches on a worker thread and hands the outcome to its listener
 * on the main thread (to whichever listener is set when it arrives).
 */
public class DefaultServiceFetcher extends ServiceFetcher implements ServiceFetcher.FetchListener {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile FetchListener target;

	@Override
	public void setListener(FetchListener hdl) {
		target = hdl;
		// The parent always reports to this object, which forwards to target, so target can change
		// while a fetch runs.
		super.setListener(this);
	}

	@Override
	public void fetch(final Context context, final String serviceId, final String secret) {
		new Thread() {
			@Override
			public void run() {
				// super.fetch runs on the new thread, so the two callbacks below are entered off
				// the main thread.
				DefaultServiceFetcher.super.fetch(context, serviceId, secret);
			}
		}.start();
	}

	@Override
	public void onFetchSuccess(final ServiceConfig result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Target is read when the post runs, not when posted, so a listener set in between
				// gets the result; with no listener it is dropped.
				FetchListener l = target;
				if (l != null)
					l.onFetchSuccess(result);
			}
		});
	}

	@Override
	public void onFetchFailure(final IOException e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				FetchListener l = target;
				if (l != null)
					l.onFetchFailure(e);
			}
		});
	}
}
