/*
 * Wraps an enum constant with a display label for selection lists, using the constant's ordinal as
 * its id.
 */
package app.util;

public class EnumItem<T extends Enum<?>> implements Selectable {
	private int ordinal;
	private T type;
	private String label;

	public EnumItem(T type, String label) {
		this.ordinal = type.ordinal();
		this.type = type;
		this.label = label;
	}

	public T getType() {
		return type;
	}

	@Override
	public String getName() {
		return label;
	}

	@Override
	public int getId() {
		return ordinal;
	}
}
