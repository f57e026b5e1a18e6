package detection;

import android.content.Context;

import app.res.StringRes;
import app.util.Selectable;
import app.util.SimpleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The log detectors the settings screen offers: id 0 is the standard detector, id 1 the narrow
 * stem (minimum diameter) detector that LogDetector.setNarrowEnabled switches on.
 */
public class DetectorSource {
	/**
	 * These ids become the SimpleItem ids, so a selection returns one of them.
	 */
	public static final int DETECTOR_STANDARD = 0;
	public static final int DETECTOR_NARROW = 1;

	public static List<Selectable> getDetectors(Context context) {
		List<Selectable> items = new ArrayList<>();
		items.add(new SimpleItem(DETECTOR_STANDARD, context.getString(StringRes.detector_standard)));
		items.add(new SimpleItem(DETECTOR_NARROW, context.getString(StringRes.detector_narrow)));
		// A new list on every call, with the standard detector first.
		return items;
	}
}
