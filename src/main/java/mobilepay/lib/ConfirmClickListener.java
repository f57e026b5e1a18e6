/*
 * Handles the new-account form. Confirm requires the two password fields to match, stores email
 * and password in params and completes with create_account. Cancel fails. Any other id, such as
 * the link, switches the builder to state 1 and rebuilds the dialog.
 */
package mobilepay.lib;

import android.view.View;
import android.widget.TextView;

/**
 * New account dialog: confirm (4) creates the account when the passwords agree, cancel (5) gives up,
 * the link (6) goes to login.
 */
class ConfirmClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	ConfirmClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 4:
			String email = builder.inputText(1010);
			String password = builder.inputText(1011);
			// A missing password field, or a confirmation field that differs, marks field 1012
			// with an error and sends nothing.
			if (password == null || !password.equals(builder.inputText(1012))) {
				((TextView) builder.dialog.findViewById(1012)).setError(BundleUtils.text(v.getContext(), "cc_error_regex_format"));
				return;
			}
			builder.params.put("email", email);
			builder.params.put("password", password);
			// The hash of the email is recorded as the success info.
			builder.trackSuccess(CcbDialogBuilder.sha1(email));
			builder.complete(builder.getAction("create_account"));
			break;
		case 5:
			builder.trackFailure("cancel");
			builder.fail();
			break;
		default:
			builder.state = 1;
			builder.redisplay();
		}
	}
}
