package mobilepay.lib;

import android.content.DialogInterface;

/**
 * A cancelled card dialog: the user backed out.
 */
class CardDialogCancelListener implements DialogInterface.OnCancelListener {
	private final CcbDialogBuilder builder;

	CardDialogCancelListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The reason is tracked before the failure listener is told.
		builder.trackFailure("cancel");
		builder.fail();
	}
}
