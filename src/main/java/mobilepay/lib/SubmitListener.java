package mobilepay.lib;

import android.view.View;

/**
 * OK button of an action dialog: submits the form.
 */
class SubmitListener implements View.OnClickListener {
	private final ActionDialogBuilder builder;

	SubmitListener(ActionDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		// Any click submits, whichever view this listener is set on.
		builder.submit();
	}
}
