/*
 * Fixed id and label pair implementing Selectable; the label is returned as the name.
 */
package app.util;

public class SimpleItem implements Selectable {
	private int id;
	private String label;

	public SimpleItem(int id, String label) {
		this.id = id;
		this.label = label;
	}

	@Override
	public String getName() {
		return label;
	}

	@Override
	public int getId() {
		return id;
	}

}
