package mobilepay.lib;

import java.util.Locale;

public class TextNormalizer {
	/**
	 * Trimmed and lower-cased, so product names match whatever case they were given in; null stays null.
	 */
	public static String normalize(String text) {
		// A fixed locale keeps lower-casing the same on every phone; e.g. "I" stays "i" under a
		// Turkish locale.
		return text == null ? null : text.trim().toLowerCase(Locale.ENGLISH);
	}
}
