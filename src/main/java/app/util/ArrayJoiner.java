package app.util;

public class ArrayJoiner {

	/**
	 * Joins the items with commas, for example a column list for a SELECT.
	 */
	public static String join(String[] items) {
		return String.join(",", items);
	}
}
