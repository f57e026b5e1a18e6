package mp;

import android.content.DialogInterface;

/**
 * Back from the info dialog to the payment dialog.
 */
class AcceptDialogCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;

	AcceptDialogCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// removeDialog drops dialog 4 entirely, so it is built anew on the next show.
		activity.removeDialog(4);
	}
}
