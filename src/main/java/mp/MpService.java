package mp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;

import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.Log2;
import mobilepay.lib.ServiceException;
import payment.lib.model.Action;
import payment.lib.model.BillingProcessor;
import payment.lib.model.HttpAction;
import payment.lib.model.Message;
import payment.lib.model.PaymentListener;
import payment.lib.model.ServiceConfig;
import payment.lib.model.SmsMessageProcessor;

/**
 * The payment library's billing service: the payment screen binds it, starts it with the service
 * configuration, and hands it payments and actions; outcomes go to the bound screen's callback.
 */
public class MpService extends Service {
	private final IBinder binder = new LocalBinder();
	/**
	 * Outcomes are posted to the main thread, where the screen's callback runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile because it is set from the main thread and read on action worker threads.
	 */
	private volatile PaymentListener.Callback listener;
	private ServiceConfig config;
	private BillingProcessor processor;
	private Message payment;
	private Action currentAction;

	public class LocalBinder extends Binder {
		public MpService getService() {
			return MpService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Takes the service configuration (extra com.fortumo.android.extra.SERVICE); premium SMS services
	 * (mode 0) get the SMS processor with its receivers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bundle = intent == null ? null : intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
		if (bundle != null) {
			config = new ServiceConfig(this, bundle);
			// The SMS processor is made once; later starts reuse it and only pass it the new
			// config.
			if (processor == null && config.getDcbMode() == 0) {
				processor = new SmsMessageProcessor();
				processor.start(this, DatabaseHelper.getInstance(this));
				processor.registerReceivers();
			}
			if (processor != null) {
				processor.onResponse(config);
				// Passes the current listener, which may still be null before a screen binds.
				processor.setCallback(listener);
			}
		}
		// The system does not restart this service after killing it; the screen starts it again
		// with a config.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (processor != null) {
			processor.unregisterReceivers();
			// The database is closed only when a processor was used.
			DatabaseHelper.getInstance(this).close();
			processor = null;
		}
		super.onDestroy();
	}

	public PaymentListener.Callback getListener() {
		return listener;
	}

	public void setListener(PaymentListener.Callback callback) {
		listener = callback;
		if (processor != null)
			processor.setCallback(callback);
	}

	public void processPayment(Message message) {
		requestPayment(message);
	}

	/**
	 * Premium SMS services send the payment SMS. Other billing (carrier, card, web widget) has no route
	 * on this phone, so such a payment fails.
	 */
	public void requestPayment(final Message message) {
		// Kept as the current payment, which runAction later acts on.
		payment = message;
		if (processor != null) {
			processor.onPayment(message, null);
			return;
		}
		Log2.logger.warn("no billing for mode " + (config == null ? "?" : String.valueOf(config.getDcbMode())));
		// Status 3 marks the failure; it is broadcast and the callback is told at once, on the
		// caller's thread.
		message.setBillingStatus(3);
		message.broadcastStatus(this);
		PaymentListener.Callback callback = listener;
		if (callback != null)
			callback.onPaymentDone(message);
	}

	public void runAction(Action action) {
		runAction(action, null);
	}

	/**
	 * Runs the action (null: the last one again) for the current payment on a worker thread, with the
	 * dialog's input as extra parameters; the outcome reaches the callback on the main thread.
	 */
	public void runAction(Action action, final Map<String, String> params) {
		if (action != null)
			currentAction = action;
		// Captured before the thread starts, so a later call cannot change what this run uses.
		final Action running = currentAction;
		final Message message = payment;
		// With no action yet, or no payment, nothing runs and no callback comes.
		if (running == null || message == null)
			return;
		new Thread() {
			@Override
			public void run() {
				try {
					running.act(config, message, params, listener);
					// Success is reported only for HttpActions; other actions finish without a
					// callback.
					post(running, message, null);
				} catch (ServiceException e) {
					// Only a ServiceException reaches onError.
					post(running, message, e);
				}
			}
		}.start();
	}

	private void post(final Action action, final Message message, final ServiceException error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Read at delivery time, so a screen that unbound meanwhile gets nothing.
				PaymentListener.Callback callback = listener;
				if (callback == null)
					return;
				if (error != null)
					callback.onError(error);
				else if (action instanceof HttpAction)
					callback.onStatusChanged((HttpAction) action, message, 0);
			}
		});
	}
}
