package mp;

import android.view.View;

/**
 * Buttons of the legal dialog: accept and buy (4; "ok" in carrier billing mode 4, where the payment
 * already runs), back (5).
 */
class LegalDialogListener implements View.OnClickListener {
	private final MpActivity activity;

	LegalDialogListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MpActivity a = activity;
		// Dialog 5 closes on any button; only button 4 outside mode 4 goes on to buy.
		a.removeDialog(5);
		if (v.getId() == 4 && a.serviceInfo.getDcbMode() != 4)
			IconButtonListener.buy(a);
	}
}
