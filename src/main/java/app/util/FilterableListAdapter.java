/*
 * Adapts a list of items for a list view or drop-down, showing one text label per row. It can add
 * an optional header row at position 0, and it supports filtering by label text. ListFilter builds
 * a filtered copy from the full items list, then replaces filteredItems and decides whether the
 * header stays shown. Row positions go through headerCount, so each lookup moves down by one while
 * the header is shown. Subclasses must override labelOf, because both rendering and filtering
 * depend on it.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;

import java.util.ArrayList;
import java.util.List;

public class FilterableListAdapter<T> extends BaseAdapter implements Filterable{

	protected LayoutInflater inflater;
	
	/**
	 * headerEnabled records whether the adapter uses a header at all. headerShown records whether
	 * the header is currently visible, which a filter can turn off.
	 */
	protected boolean headerEnabled;
	protected boolean headerShown;
	protected List<T> items;
	/**
	 * This list starts out as the same object as items, and a filter replaces it with a new list.
	 */
	protected List<T> filteredItems;
	protected int itemLayoutId;
	protected int dropDownLayoutId;
	protected ListFilter filter;
	protected String headerText;
	
	
	public FilterableListAdapter(Context context, boolean headerEnabled, List<T> items) {
		this(context, headerEnabled, items, LayoutRes.listItem, LayoutRes.dropDownItem);
	}
	
	public FilterableListAdapter(Context context, boolean headerEnabled, List<T> items, int itemLayoutId, int dropDownLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.headerEnabled = headerEnabled;
		this.headerShown = headerEnabled;
		this.items = items;
		this.filteredItems = items;
		this.itemLayoutId = itemLayoutId;
		this.dropDownLayoutId = dropDownLayoutId;
		this.filter = new ListFilter();
		this.headerText = "";
	}

	/**
	 * Reuses the recycled row when one is supplied and inflates a new one only when there is none.
	 * Every layout passed here must contain a TextView with id IdRes.label.
	 */
	private View convert(int layoutId, int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		
		TextView labelField = (TextView) convertView.findViewById(IdRes.label);
		labelField.setText(labelAt(position));
		
		return convertView;
	}
	
	//the header, when shown, takes the first row
	protected int headerCount() {
		return headerShown?1:0;
	}
	
	public int getCount() {
		// With the header shown and 5 filtered items, the count is 6.
		return headerCount() + filteredItems.size();
	}

	/**
	 * Position 0 maps to null while the header is shown, and later rows are shifted. With the
	 * header shown, position 1 returns filteredItems index 0. With the header hidden, position 1
	 * returns index 1.
	 */
	public T getItem(int position) {
		if(headerShown && position == 0) {
			return null;
		}
		return filteredItems.get(position-headerCount());
	}

	public String labelAt(int position) {
		if(headerShown && position == 0) {
			return headerText;
		}
		return labelOf(getItem(position));
	}
	
	//subclasses supply the label of an item
	protected String labelOf(T item) {
		throw null;
	}

	/**
	 * Ids are row positions, so they change when a filter changes. This matches hasStableIds
	 * returning false.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return convert(itemLayoutId, position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return convert(dropDownLayoutId, position, convertView, parent);
	}
	

	public void setItemLayoutId(int itemLayoutId) {
		this.itemLayoutId = itemLayoutId;
	}


	@Override
	public Filter getFilter() {
		return filter;
	}
	
	public boolean hasStableIds() {
		return false;
	}
	
	/**
	 * Clears any active filter by showing the full new list, but leaves headerShown as it was.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		this.filteredItems = items;
		notifyDataSetChanged();
	}

	class ListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String filterString = constraint.toString().toLowerCase();
			
			List<T> filteredItems = new ArrayList<T>();
			
			for(T item : items) {
				String itemName = labelOf(item).toLowerCase();
				
				if(itemName.contains(filterString)) {
					filteredItems.add(item);
				}
			}
			
			FilterResults results = new FilterResults();
			results.values = filteredItems;
			results.count = filteredItems.size();
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A null results value falls back to the full items list.
			filteredItems = results.values == null?items:(List<T>) results.values;
			
			// The header stays visible only if it is enabled and its own text contains the filter
			// text, ignoring case. A null constraint keeps it visible. For example, the header
			// text "Any" stays shown for the filter "an" but not for "bo".
			headerShown = headerEnabled && (constraint == null || headerText.toLowerCase().contains(constraint.toString().toLowerCase()));
			
			notifyDataSetChanged();
		}
		
	}
	
	public void setHeaderText(String text) {
		headerText = text;
		notifyDataSetChanged();
	}
	
	public void setHeaderEnabled(boolean enabled) {
		// Sets both flags at once, so enabling the header shows it even while a filter that would
		// hide it is active.
		headerShown = headerEnabled = enabled; 
		
		notifyDataSetChanged();
	}
}
