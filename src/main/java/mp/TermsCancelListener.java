package mp;

import android.content.DialogInterface;

/**
 * Back from the terms dialog to the info dialog.
 */
class TermsCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;

	TermsCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Removing rather than dismissing dialog 7 makes the next showDialog build it anew.
		activity.removeDialog(7);
	}
}
