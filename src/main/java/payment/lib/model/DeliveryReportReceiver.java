/*
 * Handles the result broadcast of a sent payment SMS; a RESULT_OK result is ignored. On any other
 * result it looks the message up by the id extra and marks it with billing status 3. It then saves
 * and broadcasts the message, rebuilds the pending queue and tells the callback.
 */
package payment.lib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobilepay.lib.Log2;

/**
 * Delivery report of a payment SMS: a message the phone could not send has failed.
 */
class DeliveryReportReceiver extends BroadcastReceiver {
	private final SmsMessageProcessor processor;

	DeliveryReportReceiver(SmsMessageProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (getResultCode() == Activity.RESULT_OK)
			return;
		// An intent without the id extra looks up -1. When no message is found, nothing is changed
		// or reported.
		long id = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1);
		Message message = Message.findById(processor.db, id);
		if (message == null)
			return;
		Log2.Logger.warn("Payment SMS #" + id + " not sent: " + getResultCode());
		message.setBillingStatus(3);
		message.save(processor.db);
		message.broadcastStatus(context);
		processor.pendingQueue.rebuild();
		PaymentListener.Callback callback = processor.callback;
		if (callback != null)
			callback.onPaymentDone(message);
	}
}
