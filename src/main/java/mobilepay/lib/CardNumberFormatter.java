/*
 * Rewrites the field after each edit so the characters appear in groups split by one separator.
 * Separators are stripped, a group spec is picked and the groups are joined again. The field is
 * rewritten only when that result differs.
 */
package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the typed characters with a separator, e.g. "1234 5678 9012 3456" or "07/25". The first
 * group spec that fits the typed characters decides the grouping.
 */
class CardNumberFormatter implements TextWatcher {

	/**
	 * Sizes of the groups.
	 */
	static class GroupSpec {
		final int[] groups;

		GroupSpec(int size, int count) {
			groups = new int[count];
			for (int i = 0; i < count; i++)
				groups[i] = size;
		}

		GroupSpec(int[] groups) {
			this.groups = groups;
		}

		/**
		 * Accepts any input, so the first spec in the array is always the one picked.
		 */
		boolean matches(String chars) {
			return true;
		}
	}

	private final char separator;
	private final GroupSpec[] specs;
	/**
	 * Set while the field is being rewritten, because replace() calls afterTextChanged again.
	 */
	private boolean formatting;

	CardNumberFormatter(char separator, GroupSpec[] specs) {
		this.separator = separator;
		this.specs = specs;
	}

	CardNumberFormatter(char separator, int size, int count) {
		this(separator, new GroupSpec[] {new GroupSpec(size, count)});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (formatting)
			return;
		String chars = s.toString().replace(String.valueOf(separator), "");
		GroupSpec spec = specs[specs.length - 1];
		for (GroupSpec candidate : specs) {
			if (candidate.matches(chars)) {
				spec = candidate;
				break;
			}
		}
		StringBuilder out = new StringBuilder();
		int pos = 0;
		for (int g = 0; g < spec.groups.length && pos < chars.length(); g++) {
			if (g > 0)
				out.append(separator);
			// The last group takes all remaining characters. With groups {4,4,4,4},
			// "12345678901234567" becomes "1234 5678 9012 34567".
			int end = g == spec.groups.length - 1 ? chars.length() : Math.min(chars.length(), pos + spec.groups[g]);
			out.append(chars, pos, end);
			pos = end;
		}
		if (!out.toString().equals(s.toString())) {
			// The flag makes the nested callback return at once, so the rewrite does not loop.
			formatting = true;
			s.replace(0, s.length(), out);
			formatting = false;
		}
	}
}
