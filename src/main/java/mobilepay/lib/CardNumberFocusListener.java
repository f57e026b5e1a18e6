package mobilepay.lib;

import android.view.View;
import android.widget.TextView;

/**
 * Checks the card number when the field loses focus.
 */
class CardNumberFocusListener implements View.OnFocusChangeListener {
	private final CcbDialogBuilder builder;

	CardNumberFocusListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only losing focus triggers the check; gaining focus does nothing.
		if (!hasFocus)
			builder.validateCardNumber((TextView) v, false);
	}
}
