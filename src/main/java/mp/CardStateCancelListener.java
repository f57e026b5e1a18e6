/*
 * Backing out of the state picker (dialog 16) only removes that dialog, so the card form keeps its
 * current state value.
 */
package mp;

import android.content.DialogInterface;

class CardStateCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;

	CardStateCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(16);
	}
}
