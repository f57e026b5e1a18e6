package mobilepay.lib;

import android.view.View;

/**
 * Legal text's back button: back to the card dialog.
 */
class BackDialogListener implements View.OnClickListener {
	/**
	 * State 0 is the card dialog; redisplay rebuilds the shown dialog for it.
	 */
	private final CcbDialogBuilder builder;

	BackDialogListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		builder.state = 0;
		builder.redisplay();
	}
}
