package mp;

import android.content.DialogInterface;

/**
 * Leaving the processing dialog ends the screen with the payment still pending.
 */
class ProcessingCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;

	ProcessingCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismissing by back ends the screen through the pending path rather than cancel().
		activity.finishWithPending();
	}
}
