/*
 * Handles each button of the card entry form by its id. The state button opens dialog 16 of the
 * hosting activity. Buy validates the visible card fields and copies them into the builder's
 * params, then completes with the confirm action. Any other id counts as a cancel. Hidden fields
 * are skipped, so only what the form shows is sent.
 */
package mobilepay.lib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Card form: buy (4) checks the fields and pays with the card, cancel (5) gives up, the state button
 * (1005) opens the payment screen's state list (its dialog 16).
 */
class AcceptClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	AcceptClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	private TextView field(int id) {
		return (TextView) builder.dialog.findViewById(id);
	}

	private void put(String param, int id) {
		TextView view = field(id);
		if (view != null && view.getVisibility() == View.VISIBLE)
			builder.params.put(param, view.getText().toString().trim());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == 1005) {
			Context c = v.getContext();
			// The view's context can be a wrapper around the activity, so base contexts are
			// unwrapped until an Activity turns up; without one nothing is shown.
			while (c instanceof ContextWrapper && !(c instanceof Activity))
				c = ((ContextWrapper) c).getBaseContext();
			if (c instanceof Activity)
				((Activity) c).showDialog(16);
			return;
		}
		if (v.getId() != 4) {
			builder.trackFailure("cancel");
			builder.fail();
			return;
		}
		if (!builder.validateCardNumber(visible(1002), true) || !builder.validateExpiry(visible(1003), true)
				|| !builder.validateCvv(visible(1004), true))
			return;
		put("card_holder_name", 1001);
		put("card_expiration_date", 1003);
		put("card_cvv", 1004);
		put("card_holder_zip", 1007);
		put("card_holder_zip_numeric", 1007);
		put("card_holder_city", 1006);
		put("card_holder_address", 1008);
		TextView number = visible(1002);
		// Spaces are removed from the number before it is sent, so "1234 5678" goes out as
		// "12345678".
		if (number != null)
			builder.params.put("card_number", number.getText().toString().replace(" ", ""));
		String state = builder.getValue("__state__");
		if (state != null)
			builder.params.put("card_holder_state", state);
		builder.complete(builder.getAction("confirm"));
	}

	private TextView visible(int id) {
		TextView view = field(id);
		return view != null && view.getVisibility() == View.VISIBLE ? view : null;
	}
}
