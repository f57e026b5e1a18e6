package mp;

import android.view.View;

import mobilepay.lib.StringUtils;

/**
 * Buttons of the payment dialog: buy (4; through the legal text, dialog 5, when the service has one),
 * cancel (5), more info (6), credits (7), alternative flow (3).
 */
class IconButtonListener implements View.OnClickListener {
	private final MpActivity activity;

	IconButtonListener(MpActivity activity) {
		this.activity = activity;
	}

	/**
	 * Leaves the payment dialog for the processing dialog and starts the payment.
	 */
	static void buy(MpActivity a) {
		// The payment dialog is removed before processing dialog 3 shows, so only the processing
		// dialog is up while the payment starts.
		a.removeDialog(2);
		a.showDialog(3);
		a.startPaymentFlow();
	}

	@Override
	public void onClick(View v) {
		MpActivity a = activity;
		switch (v.getId()) {
		case 4:
			// A legal text in either language, local or English, makes the user see dialog 5
			// first.
			if (!StringUtils.isBlank(a.serviceInfo.getLocalLegal()) || !StringUtils.isBlank(a.serviceInfo.getEnglishLegal()))
				a.showDialog(5);
			else
				buy(a);
			break;
		case 5:
			a.cancel();
			break;
		case 6:
			a.showDialog(4);
			break;
		case 7:
			a.showDialog(6);
			break;
		case 3:
			// Id 3 takes the alternative flow without showing the legal text.
			a.requestPayment();
			break;
		default:
			break;
		}
	}
}
