package mp;

import android.app.Activity;
import android.content.Intent;

import payment.lib.model.Message;

/**
 * The outcome of a payment on the screen: without a payment the screen is cancelled; otherwise the
 * result carries the payment, and a billed payment ends the screen, a failed one shows "payment
 * failed" (dialog 9), a pending one the pending text (dialog 8).
 */
class PaymentProcessedRunnable implements Runnable {
	private final MpActivity activity;
	private final Message message;

	PaymentProcessedRunnable(MpActivity activity, Message message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		if (message == null) {
			activity.cancel();
			return;
		}
		// Stored so the closing-text button can tell a failed payment (status 3) from a pending
		// one.
		activity.payment = message;
		Intent data = new Intent()
				.putExtra(MpActivity.RESULT_BILLINGSTATUS, message.getBillingStatus())
				.putExtra(MpActivity.RESULT_MESSAGEID, message.getId())
				.putExtra(MpActivity.RESULT_SERVICE_ID, message.getServiceId())
				.putExtra(MpActivity.RESULT_PRODUCT_NAME, activity.productName)
				.putExtra(MpActivity.RESULT_USER_ID, message.getUserId())
				.putExtra(MpActivity.RESULT_PRICE_AMOUNT, message.getPriceAmount())
				.putExtra(MpActivity.RESULT_PRICE_CURRENCY, message.getPriceCurrency())
				.putExtra(MpActivity.RESULT_CREDIT_NAME, message.getCreditName())
				.putExtra(MpActivity.RESULT_CREDIT_AMOUNT, message.getCreditAmount())
				.putExtra(MpActivity.RESULT_PAYMENT_CODE, message.getRequestId());
		// The result is set before the switch, so finishing on status 2 already returns these
		// extras.
		activity.setResult(Activity.RESULT_OK, data);
		// Status 2 is billed and 3 failed; any other status, including unknown ones, shows the
		// pending text.
		switch (message.getBillingStatus()) {
		case 2:
			activity.finish();
			break;
		case 3:
			activity.showDialog(9);
			break;
		default:
			activity.showDialog(8);
		}
	}
}
