/*
 * Builds list rows in code: each row is a padded vertical layout with an 18sp title and an
 * optional second line taken from the parallel subtitles array. getItem returns the title, and the
 * position doubles as the item id.
 */
package mobilepay.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of a choice list: a title and, when given, a second line.
 */
public class OptionsAdapter extends BaseAdapter {
	private final Context context;
	private final String[] titles;
	/**
	 * May be null; when given, it must be at least as long as titles, and a null entry means a row
	 * without a second line.
	 */
	private final String[] subtitles;

	public OptionsAdapter(Context context, String[] titles, String[] subtitles) {
		this.context = context;
		this.titles = titles;
		this.subtitles = subtitles;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is built on every call, and convertView is not reused.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		// Converts 12 dp to pixels for the device's density.
		int pad = BundleUtils.dp(context, 12);
		row.setPadding(pad, pad, pad, pad);
		TextView title = new TextView(context);
		title.setTextSize(18);
		title.setText(titles[position]);
		row.addView(title);
		String subtitle = subtitles == null ? null : subtitles[position];
		if (subtitle != null) {
			TextView second = new TextView(context);
			second.setText(subtitle);
			row.addView(second);
		}
		return row;
	}
}
