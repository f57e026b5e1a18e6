package mobilepay.lib;

public class StringUtils {
	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String text) {
		// trim() also drops tabs and newlines, so those count as blank too.
		return text == null || text.trim().length() == 0;
	}
}
