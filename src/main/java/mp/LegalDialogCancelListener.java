package mp;

import android.content.DialogInterface;

/**
 * Back from the legal dialog (shown with buttons, or without any when activeButton is -1).
 */
class LegalDialogCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;
	private final int activeButton;

	LegalDialogCancelListener(MpActivity activity, int activeButton) {
		this.activity = activity;
		this.activeButton = activeButton;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Closes the legal dialog whatever activeButton is; nothing is bought.
		activity.removeDialog(5);
	}
}
