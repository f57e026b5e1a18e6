package mobilepay.lib;

import android.view.View;

/**
 * Password recovery: send (4) asks the server to mail a new password, cancel (5) returns to login.
 */
class RecoverClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	RecoverClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == 4) {
			// The email is read from input 1011.
			builder.params.put("email", builder.inputText(1011));
			builder.complete(builder.getAction("recover_password"));
		}
		// Every button, send included, ends back at login, state 1.
		builder.state = 1;
		builder.redisplay();
	}
}
