package mp;

import android.view.View;

/**
 * Buttons of the terms dialog: ok (4) back to the info dialog, no (5) back to the payment dialog.
 */
class TermsDialogListener implements View.OnClickListener {
	private final MpActivity activity;

	TermsDialogListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.removeDialog(7);
		// Button 5 also removes dialog 4; any other id removes only the terms dialog.
		if (v.getId() == 5)
			activity.removeDialog(4);
	}
}
