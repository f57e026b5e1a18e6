package mp;

import android.content.DialogInterface;

/**
 * Leaving the loading dialog cancels the payment screen.
 */
class LoadingCancelListener implements DialogInterface.OnCancelListener {
	private final MpActivity activity;

	LoadingCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Backing out while loading ends the whole payment screen.
		activity.cancel();
	}
}
