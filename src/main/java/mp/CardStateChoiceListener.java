package mp;

import android.content.DialogInterface;

import mobilepay.lib.CityLookup;

/**
 * A state picked for the card address (0: not available) goes to the card form.
 */
class CardStateChoiceListener implements DialogInterface.OnClickListener {
	private final MpActivity activity;

	CardStateChoiceListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Row 0 is "not available" and gives an empty code; row n is state n-1.
		String state = which == 0 ? "" : CityLookup.getStates()[which - 1].code;
		// Skipped when no card form builder exists.
		if (activity.actionDialogBuilder != null)
			activity.actionDialogBuilder.onValueChanged("__state__", state);
		activity.removeDialog(16);
	}
}
