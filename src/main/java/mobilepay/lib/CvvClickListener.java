package mobilepay.lib;

import android.view.View;
import android.widget.TextView;

/**
 * CVV check of a stored card: confirm (4) pays with the CVV, cancel (5) gives up.
 */
class CvvClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	CvvClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		// Every button other than confirm (4) counts as a cancel.
		if (v.getId() != 4) {
			builder.trackFailure("cancel");
			builder.fail();
			return;
		}
		TextView cvv = (TextView) builder.dialog.findViewById(1011);
		// Checked with true here, unlike the focus check; the CVV goes into params only when it
		// passes.
		if (builder.validateCvv(cvv, true)) {
			builder.params.put("card_cvv", cvv.getText().toString());
			builder.complete(builder.getAction("confirm"));
		}
	}
}
