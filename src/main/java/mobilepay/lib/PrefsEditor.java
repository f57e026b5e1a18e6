package mobilepay.lib;

import android.content.SharedPreferences;

/**
 * Writes preference edits: apply() in the background, save() at once.
 */
public class PrefsEditor {
	public static void apply(SharedPreferences.Editor editor) {
		if (editor != null)
			editor.apply();
	}

	public static boolean save(SharedPreferences.Editor editor) {
		// A null editor saves nothing and returns false; otherwise commit() writes before
		// returning.
		return editor != null && editor.commit();
	}
}
