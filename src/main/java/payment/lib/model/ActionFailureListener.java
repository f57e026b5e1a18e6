/*
 * Tests each incoming SMS body against the shared SmsMessageProcessor's pending payments and acts
 * on the first payment it answers. The pending queue records the outcome, the queue is rebuilt,
 * and the payment is read back from the processor's database. The callback then hears of it unless
 * the stored billing status is 1. A body that answers no payment returns false.
 */
package payment.lib.model;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.regex.Pattern;

import mobilepay.lib.Log2;

/**
 * Incoming SMS (as SmsReceiver reads them): the carrier's answer to a pending payment confirms it,
 * reports it failed, or asks for the opt-in reply.
 */
class ActionFailureListener extends SmsReceiver implements SmsReceiver.SmsListener {
	private final SmsMessageProcessor processor;

	ActionFailureListener(SmsMessageProcessor processor) {
		this.processor = processor;
		// The receiver is its own listener, so every message it gets reaches accept.
		setListener(this);
	}

	@Override
	public boolean accept(SmsMessage sms) {
		return handle(sms.getMessageBody());
	}

	private boolean handle(String body) {
		PendingPaymentQueue queue = processor.pendingQueue;
		for (Message pending : queue.getPendingPayments()) {
			if (pending == null)
				continue;
			// The checks run in this order, so a body matching several patterns counts once, as
			// the first. A body matching none moves on to the next payment.
			if (processor.matchesConfirmation(body, pending))
				queue.confirm(pending.computeCode());
			else if (SmsMessageProcessor.matchesOptin(body, pending))
				queue.reportError(pending.computeExtendedCode());
			else if (!TextUtils.isEmpty(pending.getOptinMtPattern())
					&& Pattern.compile(pending.getOptinMtPattern()).matcher(body).find())
				queue.setOptin(pending.getOptinMtPattern(), body);
			else
				continue;
			Log2.Logger.debug("SMS answer for payment #" + pending.getId());
			queue.rebuild();
			Message updated = Message.findById(processor.db, pending.getId());
			PaymentListener.Callback callback = processor.callback;
			// Reads the payment fresh after the queue update; a payment still at status 1 is not
			// reported.
			if (callback != null && updated != null && updated.getBillingStatus() != 1)
				callback.onPaymentDone(updated);
			return true;
		}
		return false;
	}
}
