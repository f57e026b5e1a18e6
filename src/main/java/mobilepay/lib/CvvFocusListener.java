/*
 * Runs the CVV check in its non-blocking mode when the field loses focus.
 */
package mobilepay.lib;

import android.view.View;
import android.widget.TextView;

/**
 * Checks the CVV when the field loses focus.
 */
class CvvFocusListener implements View.OnFocusChangeListener {
	private final CcbDialogBuilder builder;

	CvvFocusListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Passes false here, while the submit handlers pass true.
		if (!hasFocus)
			builder.validateCvv((TextView) v, false);
	}
}
