package mobilepay.lib;

import android.view.View;

/**
 * "Done" of the card payment's success dialog.
 */
class SuccessClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	SuccessClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		// Success is recorded before the flow ends, with no extra detail.
		builder.trackSuccess(null);
		builder.succeed();
	}
}
