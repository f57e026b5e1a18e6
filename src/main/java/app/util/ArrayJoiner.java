package app.util;

import android.util.Patterns;

/**
 * Joins values into text: column lists; and checks e-mail addresses.
 */
public class ArrayJoiner {
	/**
	 * Comma-separated, e.g. for the columns of a SELECT.
	 */
	public static String join(String[] values) {
		// An empty array gives an empty string. Values are neither quoted nor escaped.
		return String.join(",", values);
	}

	public static boolean isValidEmail(String email) {
		// Null gives false instead of throwing.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
