package mobilepay.lib;

import android.view.View;

/**
 * The card dialog that could not be built: its button gives up.
 */
class UnknownDialogListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	UnknownDialogListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		// The failure is recorded as "unknown dialog", so it shows apart from a user cancel.
		builder.trackFailure("unknown dialog");
		builder.fail();
	}
}
