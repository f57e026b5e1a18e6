package mp;

import mobilepay.lib.DialogBuilder;
import payment.lib.model.Action;

/**
 * A completed billing dialog: the service runs the action with the dialog's input while the loading
 * dialog shows (onStatusChanged takes it away).
 */
class ActionCompleteListener implements DialogBuilder.CompleteListener {
	private final MpActivity activity;

	ActionCompleteListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onComplete(DialogBuilder builder, Action action) {
		// Without a bound service the action cannot run, so the screen is cancelled.
		if (activity.billingService == null) {
			activity.cancel();
			return;
		}
		// Billing dialog 1 goes first, then loading dialog 0 shows while the action starts.
		activity.removeDialog(1);
		activity.showDialog(0);
		activity.billingService.runAction(action, builder.getParams());
	}
}
