package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Checks the card number as soon as it is complete (maxLength characters, or a whole Amex number).
 */
class CardNumberWatcher implements TextWatcher {
	private final CcbDialogBuilder builder;
	private final EditText field;
	private final int maxLength;

	CardNumberWatcher(CcbDialogBuilder builder, EditText field, int maxLength) {
		this.builder = builder;
		this.field = field;
		this.maxLength = maxLength;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > maxLength)
			s.delete(maxLength, s.length());
		else if (s.length() == maxLength || CcbDialogBuilder.isAmexCard(s.toString().replace(" ", "")))
			builder.validateCardNumber(field, false);
	}
}
