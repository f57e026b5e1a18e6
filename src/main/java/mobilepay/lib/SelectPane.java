/*
 * A pane that offers a fixed list of label/value choices in a spinner and can require one
 * particular choice. createView builds the spinner, preselects a remembered value and records
 * generated view ids. getValue, readInput and validate find the spinner by those ids, so they work
 * only on a view from createView on the same instance. The whole state, options included,
 * round-trips through a Bundle via toBundle and the Bundle constructor.
 */
package mobilepay.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SelectPane extends Pane {
	private String paramName;
	private ActionDialogBuilder.Choice[] options;
	private String errorLabel;
	private int selectedIndex;
	/**
	 * The index the user must pick for validate to pass; -1 turns the check off.
	 */
	private int expectedIndex;
	private boolean remember;
		
	/**
	 * Both stay -1 until createView assigns generated ids; errorLabelId stays -1 when there is no
	 * error label.
	 */
	private int spinnerId = -1;
	private int errorLabelId = -1;
	
	protected SelectPane (String param, ActionDialogBuilder.Choice[] options,
			int selected, int expected, String error, boolean remember) {
		this.paramName = param;
		this.options = options;
		this.selectedIndex = selected;
		this.expectedIndex = expected;
		this.errorLabel = error;
		this.remember = remember;
	}
	
	protected SelectPane(Bundle in) {
		paramName = in.getString("com.fortumo.android.key.PARAM");
		selectedIndex = in.getInt("com.fortumo.android.key.SELECTED");
		// Defaults to -1, so a Bundle without this key restores a pane with no required choice.
		expectedIndex = in.getInt("com.fortumo.android.key.EXPECTED", -1);
		errorLabel = in.getString("com.fortumo.android.key.ERROR_LABEL");
		remember = in.getBoolean("com.fortumo.android.key.REMEMBER");
		
		// Options are stored as a count plus indexed label and value keys; a missing count gives 0
		// and an empty list.
		int count = in.getInt("com.fortumo.android.key.COUNT");
		options = new ActionDialogBuilder.Choice[count];
		for (int i = 0; i < count; i++) {
			options[i] = new ActionDialogBuilder.Choice(in.getString("com.fortumo.android.key.LABEL" + i),
									in.getString("com.fortumo.android.key.VALUE" + i));
		}
	}
	
	@Override public String getParam() { return paramName; }
	@Override public boolean isRemembered() { return remember; }
	
	@Override
	public String getValue(View view) {
		Spinner spinner = (Spinner)view.findViewById(spinnerId);
		if (spinner == null) {
			Log2.Logger.error("SelectPane.getValue(View) : spinner isn't found");
			return null;
		}
		// The spinner position indexes options directly, since the adapter holds the labels in the
		// same order.
		return options[spinner.getSelectedItemPosition()].value;
	}
	
	@Override
	public View createView(Context ctx, DialogFactory factory) {
		
		String stored = ActionDialogBuilder.getUserInput(ctx, paramName);
		Log2.log("stored valie: " + stored);
		// The first option whose value equals the stored input replaces selectedIndex; with no
		// match, the earlier index stays.
		if (!TextUtils.isEmpty(stored)) {
			for (int i = 0; i < options.length; i++) {
				if (stored.equals(options[i].value)) {
					selectedIndex = i;
					break;
				}
			}
		}
		
		LinearLayout ll = new LinearLayout(ctx);
		ll.setPadding(0, BundleUtils.dpToPx(ctx, 8.0f), 0, BundleUtils.dpToPx(ctx, 8.0f));
		Spinner spinner = factory.createSpinner();
		spinnerId = ActionDialogBuilder.generateId();
		spinner.setId(spinnerId);
		int length = options.length;
		String[] opts = new String[length];
		for (int i = 0; i < length; i++) {
			opts[i] = options[i].label;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_spinner_item, opts) {
		};
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// An out-of-range index, such as -1, leaves the spinner's default selection.
		if (selectedIndex >= 0 && selectedIndex < options.length) {
			spinner.setSelection(selectedIndex);
		}
		
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(spinner);
		if (errorLabel != null) {
			TextView errLabelTv = new TextView(ctx);
			errLabelTv.setTextColor(Color.RED);
			errLabelTv.setText(errorLabel);
			errLabelTv.setId(errorLabelId = ActionDialogBuilder.generateId());
			// Hidden until validate finds the wrong choice.
			errLabelTv.setVisibility(View.GONE);
			ll.addView(errLabelTv);
		}
		return ll;
	}

	@Override
	public Bundle readInput(View v) {
		Spinner spinner = (Spinner)v.findViewById(spinnerId);
		if (spinner != null) {
			selectedIndex = spinner.getSelectedItemPosition();
		}
		return toBundle();
	}
	
	@Override
	public Bundle toBundle() {
		Bundle out = new Bundle();
		out.putString("com.fortumo.android.key.PARAM", paramName);
		out.putInt("com.fortumo.android.key.SELECTED", selectedIndex);
		out.putInt("com.fortumo.android.key.EXPECTED", expectedIndex);
		out.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
		out.putBoolean("com.fortumo.android.key.REMEMBER", remember);
		out.putInt("com.fortumo.android.key.COUNT", options.length);
		for (int i = 0; i < options.length; i++) {
			out.putString("com.fortumo.android.key.LABEL" + i, options[i].label);
			out.putString("com.fortumo.android.key.VALUE" + i, options[i].value);
		}
		return out;
	}
	
	@Override
	public boolean validate(View v) {
		Spinner spinner = (Spinner)v.findViewById(spinnerId);
		TextView errorView = (TextView)v.findViewById(errorLabelId);
		// The check runs only when both views exist, a choice is required and an error label is
		// set; otherwise validation passes.
		if (errorView != null && spinner != null && expectedIndex != -1
				&& !TextUtils.isEmpty(errorLabel)) {
			// Example: expectedIndex 1 with position 0 shows the label and fails; picking 1 hides
			// it again.
			if (spinner.getSelectedItemPosition() == expectedIndex) {
				errorView.setVisibility(View.GONE);
			} else {
				errorView.setVisibility(View.VISIBLE);
				return false;
			}
		}
		return true;
	}
	
	
}
