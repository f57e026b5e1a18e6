/*
 * Hides the error text view on any text change, so an old validation message goes away once the
 * user starts correcting; only onTextChanged acts.
 */
package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Hides the input's error text as soon as the user edits the field.
 */
class ErrorClearWatcher implements TextWatcher {
	private final TextInputPane pane;
	private final TextView error;

	ErrorClearWatcher(TextInputPane pane, TextView error) {
		this.pane = pane;
		this.error = error;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every change, deletions included; nothing in this watcher shows the error again.
		error.setVisibility(View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
