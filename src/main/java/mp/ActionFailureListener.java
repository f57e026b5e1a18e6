package mp;

import mobilepay.lib.DialogBuilder;

/**
 * The user backed out of the billing dialog.
 */
class ActionFailureListener implements DialogBuilder.FailureListener {
	private final MpActivity activity;

	ActionFailureListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFailure(DialogBuilder builder) {
		// Backing out of the billing dialog ends the whole payment screen.
		activity.cancel();
	}
}
