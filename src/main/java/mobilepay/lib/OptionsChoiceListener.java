/*
 * Maps the chosen index to a builder state and redraws: 0 sets the name to add_credit_card and
 * goes to state 0, 1 goes to state 1, and any other index to state 6.
 */
package mobilepay.lib;

import android.content.DialogInterface;

/**
 * Options list: 0 another card, 1 another account (login), 2 a new account.
 */
class OptionsChoiceListener implements DialogInterface.OnClickListener {
	private final CcbDialogBuilder builder;

	OptionsChoiceListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			builder.name = "add_credit_card";
			builder.state = 0;
		} else {
			builder.state = which == 1 ? 1 : 6;
		}
		builder.redisplay();
	}
}
