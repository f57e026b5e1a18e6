package mp;

import android.content.DialogInterface;

/**
 * A closing text dismissed by back ends the screen like its button.
 */
class TextDialogCancelListener extends TextDialogListener implements DialogInterface.OnCancelListener {
	TextDialogCancelListener(MpActivity activity) {
		super(activity);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A null view is fine here, because TextDialogListener.onClick never reads its argument.
		onClick(null);
	}
}
