package payment.lib.model;

import mobilepay.lib.BillingStatusPoller;

/**
 * The end of the status poll of a sent payment SMS: broadcasts the status and tells the callback.
 */
class ActionSuccessListener implements BillingStatusPoller.BillingStatusListener {
	private final SmsSendThread thread;

	ActionSuccessListener(SmsSendThread thread) {
		this.thread = thread;
	}

	@Override
	public void onBillingStatus(Message billingStatus) {
		// The pending list is rebuilt before the status goes out to the broadcast and the
		// callback.
		thread.processor.pendingQueue.rebuild();
		billingStatus.broadcastStatus(thread.processor.context);
		PaymentListener.Callback callback = thread.processor.callback;
		if (callback != null)
			callback.onPaymentDone(billingStatus);
	}
}
