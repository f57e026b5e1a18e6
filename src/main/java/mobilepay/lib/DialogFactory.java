package mobilepay.lib;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Makes the payment dialogs and their views. View ids: 1 message, 2 display string, 4 primary button,
 * 5 cancel, 6 third button (more info, link), 7 credits, 8 price/title, 9 content, 10 icon, 1011 input.
 * Button texts come in threes: primary (4), middle (6), cancel (5); a null text leaves the button out.
 */
public interface DialogFactory {
	/**
	 * Keys for setFeature.
	 */
	String FEATURE_FOOTER_TEXT = "DialogFactory.FEATURE_FOOTER_TEXT";
	String FEATURE_ALT_BUTTON_TEXT = "DialogFactory.FEATURE_ALT_BUTTON_TEXT";
	String FEATURE_REVERSE_BUTTON_ORDER = "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER";

	void setFeature(String feature, String value);

	boolean hasBackButton();

	boolean hasCancel();

	/** A message with a progress indicator. */
	Dialog buildMessage(String message);

	/** A text with one OK button. */
	Dialog buildText(String text, View.OnClickListener listener);

	/** An HTML text with up to three buttons. */
	Dialog buildButtons(String text, String[] buttons, View.OnClickListener listener);

	/** A title, a content view and up to three buttons. */
	Dialog buildCustom(String title, String[] buttons, View content, View.OnClickListener listener);

	/** The payment dialog: icon, display string, price (8), buy, cancel, more info, credits (hidden). */
	Dialog buildIcon(String displayString, Drawable icon, View.OnClickListener listener);

	/** A one-field input dialog: title, caption, the field (1011), action, optional link (6) and cancel. */
	Dialog create(String title, String caption, String value, String hint, int inputType, String action,
			String link, String cancel, View.OnClickListener listener);

	Dialog newDialog();

	void setContent(Dialog dialog, boolean wide, View content);

	TextView titleView(boolean large);

	TextView createTextView();

	EditText createEditText();

	AutoCompleteTextView autoCompleteText();

	CheckBox createCheckBox();

	RadioButton createRadioButton();

	Spinner createSpinner();

	Button primaryButton();

	Button secondaryButton();

	Button smallButton();

	Button linkButton();

	Button stateButton();

	Button choiceButton(String text, String subText);
}
