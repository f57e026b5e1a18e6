package mobilepay.lib;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of an action dialog: cancels the dialog (DismissListener reports it).
 */
class CancelListener implements View.OnClickListener {
	private final ActionDialogBuilder builder;
	private final Dialog dialog;

	CancelListener(ActionDialogBuilder builder, Dialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// cancel() rather than dismiss(), so the dialog's cancel listener runs and reports the
		// outcome.
		dialog.cancel();
	}
}
