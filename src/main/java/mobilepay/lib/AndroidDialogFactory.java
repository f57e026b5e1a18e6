/*
 * Builds each payment-screen dialog in code as padded vertical columns of plain widgets, with no
 * window title. Fixed view ids let the listeners and DialogBuilder find views again later: 1 for
 * the message, 4/6/5 for the button places, 1000 and 1011 for the input dialog's title and field.
 * Features set beforehand through setFeature change the dialogs built after that call. Each
 * setFeature call replaces the value kept under its key. The reverse flag changes button order,
 * and the icon dialog reads the alternative button text and the footer text.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialogs of the payment screen built from plain Android views (ids in DialogFactory).
 */
public class AndroidDialogFactory implements DialogFactory {
	private final Context context;
	/**
	 * Feature values are stored as strings, so the reverse flag goes through Boolean.parseBoolean.
	 * A missing flag counts as false.
	 */
	private final Map<String, String> features = new HashMap<String, String>();

	public AndroidDialogFactory(Context context) {
		this.context = context;
	}

	@Override
	public void setFeature(String feature, String value) {
		features.put(feature, value);
	}

	@Override
	public boolean hasBackButton() {
		return true;
	}

	@Override
	public boolean hasCancel() {
		return true;
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = BundleUtils.dp(context, 16);
		layout.setPadding(pad, pad, pad, pad);
		return layout;
	}

	private TextView message(String text, boolean html) {
		TextView view = createTextView();
		// Id 1 is the view that DialogBuilder.setMessage looks up to show messages and errors.
		view.setId(1);
		view.setText(html ? Html.fromHtml(text) : text);
		return view;
	}

	private Button button(int id, String text, View.OnClickListener listener) {
		// Only the first place, id 4, gets the bold primary style.
		Button button = id == 4 ? primaryButton() : secondaryButton();
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * The texts of the three button places (ids 4, 6, 5) in one row; reversed when the feature says so.
	 */
	private LinearLayout buttons(String[] texts, View.OnClickListener listener) {
		LinearLayout row = new LinearLayout(context);
		// Position in texts picks the id, so slot 0 is always id 4, slot 1 id 6 and slot 2 id 5,
		// whatever the row order.
		int[] ids = {4, 6, 5};
		boolean reverse = Boolean.parseBoolean(features.get(FEATURE_REVERSE_BUTTON_ORDER));
		// A null texts array gives an empty row. Texts past the third are ignored. A null slot
		// leaves out that button, while the remaining buttons keep their ids.
		for (int i = 0; texts != null && i < texts.length && i < 3; i++) {
			if (texts[i] != null) {
				Button b = button(ids[i], texts[i], listener);
				// Inserting each button at index 0 reverses the row. For example,
				// {"Buy","Info","Cancel"} is laid out as Cancel, Info, Buy.
				if (reverse)
					row.addView(b, 0);
				else
					row.addView(b);
			}
		}
		return row;
	}

	private Dialog dialog(View content) {
		Dialog dialog = newDialog();
		dialog.setContentView(content);
		return dialog;
	}

	@Override
	public Dialog buildMessage(String message) {
		LinearLayout layout = column();
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(new ProgressBar(context));
		TextView text = message(message, false);
		text.setPadding(BundleUtils.dp(context, 12), 0, 0, 0);
		layout.addView(text);
		return dialog(layout);
	}

	@Override
	public Dialog buildText(String text, View.OnClickListener listener) {
		// "ok" sits in the first slot, so the single button has id 4.
		return buildButtons(text, new String[] {BundleUtils.text(context, "ok"), null, null}, listener);
	}

	@Override
	public Dialog buildButtons(String text, String[] buttons, View.OnClickListener listener) {
		LinearLayout layout = column();
		if (text != null)
			layout.addView(message(text, true));
		layout.addView(buttons(buttons, listener));
		return dialog(layout);
	}

	@Override
	public Dialog buildCustom(String title, String[] buttons, View content, View.OnClickListener listener) {
		LinearLayout layout = column();
		if (title != null) {
			TextView titleView = titleView(false);
			titleView.setText(title);
			layout.addView(titleView);
		}
		FrameLayout frame = new FrameLayout(context);
		// The caller's content sits in a frame with id 9, between the title and the buttons.
		frame.setId(9);
		frame.addView(content);
		layout.addView(frame);
		layout.addView(buttons(buttons, listener));
		return dialog(layout);
	}

	@Override
	public Dialog buildIcon(String displayString, Drawable icon, View.OnClickListener listener) {
		LinearLayout layout = column();
		LinearLayout top = new LinearLayout(context);
		ImageView iconView = new ImageView(context);
		iconView.setId(10);
		iconView.setImageDrawable(icon);
		top.addView(iconView);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(BundleUtils.dp(context, 12), 0, 0, 0);
		TextView price = titleView(true);
		price.setId(8);
		texts.addView(price);
		TextView display = createTextView();
		display.setId(2);
		display.setText(displayString);
		// An empty or null display string hides its view, so no blank line is left.
		display.setVisibility(TextUtils.isEmpty(displayString) ? View.GONE : View.VISIBLE);
		texts.addView(display);
		top.addView(texts);
		layout.addView(top);

		// The id 7 button is created hidden with empty text, for code holding the dialog to fill
		// in and show.
		Button credits = button(7, "", listener);
		credits.setVisibility(View.GONE);
		layout.addView(credits);
		LinearLayout row = buttons(new String[] {BundleUtils.text(context, "buy"), BundleUtils.text(context, "more_info"),
				BundleUtils.text(context, "cancel")}, listener);
		String alternative = features.get(FEATURE_ALT_BUTTON_TEXT);
		// The alternative button, id 3, is appended after the row is built, so it stays last even
		// when the order is reversed.
		if (!TextUtils.isEmpty(alternative))
			row.addView(button(3, alternative, listener));
		layout.addView(row);
		String footer = features.get(FEATURE_FOOTER_TEXT);
		if (!TextUtils.isEmpty(footer)) {
			TextView footerView = createTextView();
			footerView.setText(Html.fromHtml(footer));
			footerView.setTextSize(12);
			layout.addView(footerView);
		}
		return dialog(layout);
	}

	@Override
	public Dialog create(String title, String caption, String value, String hint, int inputType, String action,
			String link, String cancel, View.OnClickListener listener) {
		LinearLayout layout = column();
		TextView titleView = titleView(false);
		titleView.setId(1000);
		titleView.setText(title);
		layout.addView(titleView);
		if (caption != null)
			layout.addView(message(caption, false));
		EditText input = createEditText();
		// ConfirmClickListener and CvvClickListener read the entered text back from id 1011.
		input.setId(1011);
		input.setText(value);
		input.setHint(hint);
		input.setInputType(inputType);
		layout.addView(input);
		// Only the action and cancel places are filled, giving ids 4 and 5.
		layout.addView(buttons(new String[] {action, null, cancel}, listener));
		if (link != null) {
			Button linkButton = linkButton();
			// The link gets id 6, a place that buttons() leaves unused here because slot 1 is
			// null.
			linkButton.setId(6);
			linkButton.setText(link);
			linkButton.setOnClickListener(listener);
			layout.addView(linkButton);
		}
		return dialog(layout);
	}

	@Override
	public Dialog newDialog() {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void setContent(Dialog dialog, boolean wide, View content) {
		dialog.setContentView(content);
		// A wide dialog stretches its window to the full screen width and wraps its height.
		if (wide)
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public TextView titleView(boolean large) {
		TextView view = createTextView();
		// Large titles are 22 sp; the price view of the icon dialog uses that size.
		view.setTextSize(large ? 22 : 18);
		return view;
	}

	@Override
	public TextView createTextView() {
		return new TextView(context);
	}

	@Override
	public EditText createEditText() {
		return new EditText(context);
	}

	@Override
	public AutoCompleteTextView autoCompleteText() {
		return new AutoCompleteTextView(context);
	}

	@Override
	public CheckBox createCheckBox() {
		return new CheckBox(context);
	}

	@Override
	public RadioButton createRadioButton() {
		return new RadioButton(context);
	}

	@Override
	public Spinner createSpinner() {
		return new Spinner(context);
	}

	@Override
	public Button primaryButton() {
		Button button = new Button(context);
		button.setTypeface(null, android.graphics.Typeface.BOLD);
		return button;
	}

	@Override
	public Button secondaryButton() {
		return new Button(context);
	}

	@Override
	public Button smallButton() {
		Button button = new Button(context);
		button.setTextSize(12);
		return button;
	}

	@Override
	public Button linkButton() {
		Button button = new Button(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		// A transparent background plus the underline flag makes the button look like a text link.
		button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		return button;
	}

	@Override
	public Button stateButton() {
		return new Button(context);
	}

	@Override
	public Button choiceButton(String text, String subText) {
		Button button = new Button(context);
		// A sub-text goes on a second line of the same button label.
		button.setText(subText == null ? text : text + "\n" + subText);
		return button;
	}
}
