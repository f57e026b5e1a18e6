/*
 * Null-tolerant equality and an inclusive float tolerance check; two nulls count as equal, one
 * null as unequal.
 */
package app.util;

public class CompareUtils {

	public static boolean isWithinTolerance(float a, float b, float tolerance) {
		return Math.abs(a - b) <= tolerance;
	}
	

	public static boolean areEqual(Object lhs, Object rhs) {
		if (lhs == null && rhs == null)
			return true;
		else if (lhs == null || rhs == null)
			return false;
		else 
			return lhs.equals(rhs);
	}
}
