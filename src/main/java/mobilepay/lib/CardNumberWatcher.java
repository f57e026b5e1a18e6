package mobilepay.lib;

import android.text.Editable;
import android.widget.EditText;

/**
 * Keeps the card number to maxLength characters and checks it as soon as it is complete (maxLength
 * characters, or a whole Amex number).
 */
class CardNumberWatcher extends MaxLengthWatcher {
	private final CcbDialogBuilder builder;
	private final EditText field;
	private final int maxLength;

	CardNumberWatcher(CcbDialogBuilder builder, EditText field, int maxLength) {
		super(field, maxLength);
		this.builder = builder;
		this.field = field;
		this.maxLength = maxLength;
	}

	@Override
	public void afterTextChanged(Editable s) {
		super.afterTextChanged(s);
		// Spaces are removed before the Amex check, since the shown number may be grouped; a
		// number of full length is checked whatever its brand.
		if (s.length() == maxLength || CcbDialogBuilder.isAmexCard(s.toString().replace(" ", "")))
			builder.validateCardNumber(field, false);
	}
}
