package mp;

import android.content.DialogInterface;

/**
 * A price picked from the credits list; the payment dialog shows it.
 */
class ChoiceClickListener implements DialogInterface.OnClickListener {
	private final MpActivity activity;

	ChoiceClickListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index is set before dialog 2 shows, so the payment dialog shows the chosen price.
		activity.creditPriceIndex = which;
		activity.removeDialog(6);
		activity.showDialog(2);
	}
}
