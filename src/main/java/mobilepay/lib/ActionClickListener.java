package mobilepay.lib;

import android.view.View;

/**
 * Stored-card dialog: buy (4) pays with the stored card, cancel (5) gives up, the card (6) and select
 * (7) buttons open the options.
 */
class ActionClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	ActionClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 4:
			builder.complete(builder.getAction("confirm"));
			break;
		case 5:
			builder.trackFailure("cancel");
			builder.fail();
			break;
		// Every other id, such as card (6) or select (7), sets the builder to state 4 and redraws
		// it.
		default:
			builder.state = 4;
			builder.redisplay();
		}
	}
}
