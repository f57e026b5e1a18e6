package mobilepay.lib;

import android.view.View;

/**
 * Password confirmation of the signed-in account: confirm (4) logs in, cancel (5) returns to the card
 * dialog, the link (6) goes to password recovery.
 */
class PasswordConfirmAltListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	PasswordConfirmAltListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 4:
			// Only the password is read, from input 1011; no email is asked for here.
			builder.params.put("password", builder.inputText(1011));
			builder.complete(builder.getAction("login"));
			break;
		case 5:
			// Cancel does not end the flow here; state 0 brings back the card dialog.
			builder.state = 0;
			builder.redisplay();
			break;
		default:
			builder.state = 3;
			builder.redisplay();
		}
	}
}
