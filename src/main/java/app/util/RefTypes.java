/*
 * Defines the three reference type ids, maps each to a localized label, and turns id lists into
 * selectable items.
 */
package app.util;

import android.content.Context;

import app.res.StringRes;

import java.util.ArrayList;
import java.util.List;

public class RefTypes {
	public static final int RT_REFERENCE_OBJECT = 0;
	public static final int RT_NO_REFERENCE = 1;
	public static final int RT_QR_CODE = 2;
	/**
	 * The order of this array is the order of the items returned by getRefTypeItems.
	 */
	public static final int[] refTypes = new int[]{RT_REFERENCE_OBJECT, RT_NO_REFERENCE, RT_QR_CODE};

	public static String getRefTypeLabel(Context context, int refType) {
		switch (refType) {
			case RT_REFERENCE_OBJECT: return context.getString(StringRes.refTypeFirst);
			case RT_NO_REFERENCE: return context.getString(StringRes.refTypeSecond);
			case RT_QR_CODE: return context.getString(StringRes.refTypeUndefined);
			default:
				// Any id other than the three constants throws, so toRefTypeItems also throws on
				// an unknown id.
				throw new IllegalArgumentException("Invalid ref type: " + refType); 
		}
	}

	public static List<Selectable> getRefTypeItems(Context context) {
		List<Integer> refTypeIds =  new ArrayList<>();
		for (int refTypeId : refTypes) 
			refTypeIds.add(refTypeId);
		return RefTypes.toRefTypeItems(context, refTypeIds);
	}

	public static List<Selectable> toRefTypeItems(Context context, List<Integer> refTypes) {
		List<Selectable> items = new ArrayList<>();
		for (int refTypeId : refTypes) 
			items.add(new SimpleItem(refTypeId, RefTypes.getRefTypeLabel(context, refTypeId)));
		return items;
	}
}
