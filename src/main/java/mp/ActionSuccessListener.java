package mp;

import mobilepay.lib.DialogBuilder;

/**
 * The billing dialog's success: the screen ends with the payment.
 */
class ActionSuccessListener implements DialogBuilder.SuccessListener {
	private final MpActivity activity;

	ActionSuccessListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(DialogBuilder builder) {
		// The screen ends with the payment it holds, not one taken from the builder.
		activity.onPaymentDone(activity.payment);
	}
}
