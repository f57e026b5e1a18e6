/*
 * Key listener that accepts the digits plus one extra character, such as the '/' in an expiry
 * date.
 */
package mobilepay.lib;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Keys for digits and one separator character.
 */
class CharKeyListener extends NumberKeyListener {
	private final char[] accepted;

	CharKeyListener(char extra) {
		accepted = ("0123456789" + extra).toCharArray();
	}

	@Override
	protected char[] getAcceptedChars() {
		return accepted;
	}

	@Override
	public int getInputType() {
		// The phone input type asks for a numeric keypad that can still type the extra character.
		return InputType.TYPE_CLASS_PHONE;
	}
}
