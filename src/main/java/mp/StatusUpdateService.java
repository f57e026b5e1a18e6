/*
 * Runs one status pass over the pending payment queue on a background thread. Each queued payment
 * is polled once through BillingStatusPoller, which reports statuses to a broadcaster. The queue
 * is then rebuilt, the database helper is closed, and this start request is stopped.
 */
package mp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import mobilepay.lib.BillingStatusPoller;
import mobilepay.lib.DatabaseHelper;
import payment.lib.model.Message;
import payment.lib.model.PendingPaymentQueue;

/**
 * Asks the payment server once for the status of each pending payment after the payment screen has
 * closed, broadcasts the final ones, then stops.
 */
public class StatusUpdateService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, StatusUpdateService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// onStartCommand runs on the main thread, so the server polling and database work go to a
		// new thread.
		new Thread() {
			@Override
			public void run() {
				PendingPaymentQueue queue = new PendingPaymentQueue(StatusUpdateService.this);
				DatabaseHelper helper = DatabaseHelper.getInstance(StatusUpdateService.this);
				SQLiteDatabase db = helper.getDatabase();
				for (Message message : queue.getPendingPayments()) {
					// Null queue entries are skipped rather than polled.
					if (message != null)
						new BillingStatusPoller(StatusUpdateService.this, db).pollStatus(message, new StatusBroadcaster(StatusUpdateService.this), false, 1, false);
				}
				queue.rebuild();
				helper.close();
				// stopSelf(startId) stops the service only if no later start has arrived, so a
				// start during this pass keeps the service alive for its own pass.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	static class StatusBroadcaster implements BillingStatusPoller.BillingStatusListener {
		private final Context context;

		StatusBroadcaster(Context context) {
			this.context = context;
		}

		@Override
		public void onBillingStatus(Message message) {
			message.broadcastStatus(context);
		}
	}
}
