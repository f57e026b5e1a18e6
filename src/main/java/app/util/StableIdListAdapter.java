/*
 * List adapter whose row ids are the items' own Selectable ids rather than their positions. An
 * optional header row at position 0 gets id -1. Position lookups by id search the filtered items
 * and add the header offset.
 */
package app.util;

import android.content.Context;

import java.util.List;

public class StableIdListAdapter<T extends Selectable> extends FilterableListAdapter<T> {
	public StableIdListAdapter(Context context, boolean hasDefaultItem, List<T> items) {
		super(context, hasDefaultItem, items);
	}

	public StableIdListAdapter(Context context, boolean hasDefaultItem, List<T> items, int layoutId, int dropDownItemLayoutId) {
		super(context, hasDefaultItem, items, layoutId, dropDownItemLayoutId);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		// E.g. with the header shown, position 0 yields -1 and the item at position 3 yields its
		// own id.
		if (headerShown && position == 0)
			return -1; 
		return getItem(position).getId();
	}

	protected long getStableId(T item) {
		return item.getId();
	}

	@Override
	protected String labelOf(T item) {
		return item.getName();
	}

	public int getPositionForId(int id) {
		if (hasStableIds()) {
			if (headerShown && id == -1) {   
				return 0;
			} else {
				// Linear search over the filtered items only, so an id that is filtered out counts
				// as missing; e.g. with one header row, id 7 at filtered index 2 gives position 3.
				for (int i = 0; i < filteredItems.size(); ++i) {
					final T item = filteredItems.get(i);
					if (getStableId(item) == id) {
						return headerCount() + i;
					}
				}
			}
			// Unknown ids throw here, unlike getPositionForBoxedId, which returns 0.
			throw new IllegalArgumentException("Id " + id + " does not exist");
		} else {
			if (id >= getCount()) {
				throw new IllegalArgumentException("Trying to retrieve element " + id + ", but there are only " + getCount() + " items");
			}
			return id;
		}
	}

	public int getPositionForBoxedId(Integer id) {
		if (hasStableIds()) {
			// A null id selects position 0, which is the header slot when one is shown.
			if (id == null || (headerShown && id == -1)) {
				return 0;
			} else {
				for (int i = 0; i < filteredItems.size(); ++i) {
					final T item = filteredItems.get(i);
					if (getStableId(item) == id) {
						return headerCount() + i;
					}
				}
			}
			// An id that is not found falls back to position 0 instead of throwing.
			return 0;
		} else {
			if (id >= getCount()) {
				throw new IllegalArgumentException("Trying to retrieve element " + id + ", but there are only " + getCount() + " items");
			}
		}
		return id;
	}
}
