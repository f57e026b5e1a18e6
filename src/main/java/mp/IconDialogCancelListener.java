package mp;

import android.content.DialogInterface;

/**
 * Leaving the payment dialog cancels the payment screen.
 */
class IconDialogCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;

	IconDialogCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Unlike the other dialogs, backing out here ends the whole screen.
		activity.cancel();
	}
}
