package mobilepay.lib;

import android.view.View;

/**
 * Password confirmation before a card payment: confirm (4) pays, cancel (5) gives up, the link (6) goes
 * to password recovery.
 */
class PasswordConfirmListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	PasswordConfirmListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 4:
			builder.params.put("password", builder.inputText(1011));
			// This uses the same input 1011 as login, but runs the "confirm" action, which pays.
			builder.complete(builder.getAction("confirm"));
			break;
		case 5:
			// Cancel is recorded as a failure before the flow ends.
			builder.trackFailure("cancel");
			builder.fail();
			break;
		default:
			builder.state = 3;
			builder.redisplay();
		}
	}
}
