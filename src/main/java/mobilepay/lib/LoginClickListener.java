package mobilepay.lib;

import android.view.View;

/**
 * Login dialog: confirm (4) logs in with email and password, cancel (5) gives up, the link (6) goes to
 * password recovery.
 */
class LoginClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	LoginClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		// Ids 4 and 5 are the buttons; any other id, the link included, leads to state 3,
		// recovery.
		switch (v.getId()) {
		case 4:
			// Email comes from input 1010 and password from 1011; both go into params before the
			// login action runs.
			builder.params.put("email", builder.inputText(1010));
			builder.params.put("password", builder.inputText(1011));
			builder.complete(builder.getAction("login"));
			break;
		case 5:
			builder.trackFailure("cancel");
			builder.fail();
			break;
		default:
			builder.state = 3;
			builder.redisplay();
		}
	}
}
