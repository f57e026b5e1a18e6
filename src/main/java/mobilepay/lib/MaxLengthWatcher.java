/*
 * Caps the text after each edit by deleting everything past max, e.g. with max 4 a pasted "12345"
 * becomes "1234".
 */
package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Cuts the field's text to at most max characters.
 */
class MaxLengthWatcher implements TextWatcher {
	private final EditText field;
	private final int max;

	MaxLengthWatcher(EditText field, int max) {
		this.field = field;
		this.max = max;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The delete calls this watcher again, but the length then equals max, so the second call
		// stops.
		if (s.length() > max)
			s.delete(max, s.length());
	}
}
