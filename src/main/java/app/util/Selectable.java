/*
 * A named item with an integer id, used by selection lists, plus a comparator that orders items by
 * name ignoring case.
 */
package app.util;

import java.util.Comparator;

public interface Selectable {
	String getName();
	int getId();

	public static class ItemNameComparator implements Comparator<Selectable> {
		@Override
		public int compare(Selectable lhs, Selectable rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	} 
}
