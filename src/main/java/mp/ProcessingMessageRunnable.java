package mp;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Next text of the processing dialog (its message view, id 1), while the dialog is showing.
 */
class ProcessingMessageRunnable implements Runnable {
	private final MpActivity activity;
	private final Dialog dialog;
	private final int index;

	ProcessingMessageRunnable(MpActivity activity, Dialog dialog, int index) {
		this.activity = activity;
		this.dialog = dialog;
		this.index = index;
	}

	@Override
	public void run() {
		// The chain stops once the dialog is gone or the texts run out.
		if (!dialog.isShowing() || index >= activity.processingMessages.length)
			return;
		View text = dialog.findViewById(1);
		if (text instanceof TextView)
			((TextView) text).setText(activity.processingMessages[index]);
		// Each run schedules only the next text, e.g. text 0 then text 1, until index reaches the
		// array length.
		activity.scheduleProcessingMessages(dialog, index + 1);
	}
}
