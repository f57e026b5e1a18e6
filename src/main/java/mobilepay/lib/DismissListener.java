/*
 * Turns a cancelled action dialog into a BUTTON_NEGATIVE click on the builder's listener, so
 * cancelling and pressing the negative button take one path.
 */
package mobilepay.lib;

import android.content.DialogInterface;

/**
 * A cancelled action dialog answers as its negative button.
 */
class DismissListener implements DialogInterface.OnCancelListener {
	private final ActionDialogBuilder builder;

	DismissListener(ActionDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Without a click listener on the builder, a cancel is simply ignored.
		if (builder.clickListener != null)
			builder.clickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
}
