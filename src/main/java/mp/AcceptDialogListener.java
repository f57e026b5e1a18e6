package mp;

import android.view.View;

/**
 * Buttons of the info dialog: accept and buy (4; "back" in carrier billing mode 4), terms (6).
 */
class AcceptDialogListener implements View.OnClickListener {
	private final MpActivity activity;

	AcceptDialogListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MpActivity a = activity;
		// The terms open over the info dialog, which stays open.
		if (v.getId() == 6) {
			a.showDialog(7);
			return;
		}
		a.removeDialog(4);
		// Dialog 4 closes either way; in mode 4 nothing more happens, since the payment already
		// runs.
		if (a.serviceInfo.getDcbMode() != 4)
			IconButtonListener.buy(a);
	}
}
