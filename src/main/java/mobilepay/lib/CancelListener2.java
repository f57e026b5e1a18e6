package mobilepay.lib;

import android.content.DialogInterface;

/**
 * A cancelled card dialog: the user backed out.
 */
class CancelListener2 implements DialogInterface.OnCancelListener {
	private final CcbDialogBuilder builder;

	CancelListener2(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		builder.trackFailure("cancel");
		builder.fail();
	}
}
