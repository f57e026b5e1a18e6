/*
 * Backing out of the credits price list (dialog 6) removes it; unlike a pick, no price index is
 * stored and dialog 2 is not requested.
 */
package mp;

import android.content.DialogInterface;

class ChoiceCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;

	ChoiceCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(6);
	}
}
