package mp;

import android.view.View;

/**
 * Button of the closing texts: after "payment failed" the screen ends with the result already set,
 * after the pending text it ends as pending.
 */
class TextDialogListener implements View.OnClickListener {
	final MpActivity activity;

	TextDialogListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Only a stored payment with status 3 finishes plainly; with no payment stored, the screen
		// ends as pending.
		if (activity.payment != null && activity.payment.getBillingStatus() == 3)
			activity.finish();
		else
			activity.finishWithPending();
	}
}
