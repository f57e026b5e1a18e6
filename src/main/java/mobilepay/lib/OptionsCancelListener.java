package mobilepay.lib;

import android.content.DialogInterface;

/**
 * Options list closed without a choice: back to the card dialog.
 */
class OptionsCancelListener implements DialogInterface.OnCancelListener {
	private final CcbDialogBuilder builder;

	OptionsCancelListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// State 0 is the card dialog, which redisplay shows again.
		builder.state = 0;
		builder.redisplay();
	}
}
