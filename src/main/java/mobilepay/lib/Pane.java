package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One part of an action dialog: builds its view, reads and checks the user's input by the view ids it
 * made, and saves itself to a Bundle.
 */
public abstract class Pane {
	/**
	 * The ids given to views here are the ones getValue, validate and readInput look up later.
	 */
	public abstract View createView(Context context, DialogFactory factory);

	/**
	 * The request parameter this pane fills, or null for panes without input.
	 */
	public abstract String getParam();

	/**
	 * The view passed in must contain the views this pane built in createView.
	 */
	public abstract String getValue(View view);

	public abstract boolean validate(View view);

	public abstract boolean isRemembered();

	/**
	 * Takes the current input from the dialog's content, then saves like toBundle().
	 */
	public abstract Bundle readInput(View view);

	public abstract Bundle toBundle();
}
