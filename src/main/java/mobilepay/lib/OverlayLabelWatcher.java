package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * One-row text input: the label laid over the field shows only while the field is empty.
 */
class OverlayLabelWatcher implements TextWatcher {
	private final TextInputPane pane;
	private final TextView label;

	OverlayLabelWatcher(TextInputPane pane, TextView label) {
		this.pane = pane;
		this.label = label;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This is checked after every change, so clearing the field brings the label back; a null
		// Editable counts as empty.
		label.setVisibility(s == null || s.length() == 0 ? View.VISIBLE : View.INVISIBLE);
	}
}
