/*
 * Shows a labelled text field whose text must match a regular expression. createView fills the
 * field from remembered input or the default value and lays it out in one of two ways: with oneRow
 * the label is laid over the field in a FrameLayout driven by OverlayLabelWatcher, otherwise
 * label, field and optional error text are stacked vertically with an ErrorClearWatcher attached.
 * The generated editTextId and errorViewId let validate, readInput and getValue find the widgets
 * again in the dialog content. toBundle and the Bundle constructor use the same keys, including
 * oneRow, so a restored pane gets the same layout.
 */
package mobilepay.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputPane extends Pane {
  private String label;
  private String param;
  private String value;
  private String errorLabel;
  private String pattern;
  private int inputType;
  private boolean remember;
  /**
   * Read only in createView, so setOneRow must be called before the view is built.
   */
  private boolean oneRow;

  private int editTextId;
  private int errorViewId;

  protected TextInputPane(String labelHtml, String param, String defaultValue, String pattern, String errorLabel,
    int inputType, boolean remember) {
    this.label = labelHtml;
    this.param = param;
    this.value = defaultValue;
    this.pattern = pattern;
    this.errorLabel = errorLabel;
    this.inputType = inputType;
    this.remember = remember;
  }

  @Override
  public View createView(Context context, DialogFactory factory) {
    // Remembered input replaces the default and is kept in value, so a later toBundle saves it.
    String storedInput = ActionDialogBuilder.getUserInput(context, param);
    if (!TextUtils.isEmpty(storedInput)) {
      value = storedInput;
    }
    TextView labelTextView = new TextView(context);
    labelTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    labelTextView.setText(label);
    labelTextView.setTextSize(15.0F);
    labelTextView.setPadding(0, 0, 0, BundleUtils.dpToPx(context, 6.0F));

    EditText editText = factory.createEditText();
    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    editText.setId(editTextId = ActionDialogBuilder.generateId());
    editText.setText(value);
    editText.setTextSize(15.0F);
    editText.setTextColor(Color.WHITE);
    // Input type flags are passed straight to the field; a restored pane with no stored type uses
    // 0.
    editText.setInputType(inputType);

    TextView errorTextView = new TextView(context);
    errorTextView.setTextColor(Color.RED);
    errorTextView.setText(errorLabel);
    errorTextView.setId(errorViewId = ActionDialogBuilder.generateId());
    errorTextView.setVisibility(View.GONE);
    if (oneRow) {
      // the label is laid over the input field instead of above it
      labelTextView.setPadding(BundleUtils.dpToPx(context, 12.0F), BundleUtils.dpToPx(context, 8.0F),
        BundleUtils.dpToPx(context, 12.0F), BundleUtils.dpToPx(context, 8.0F));
      // ARGB color: white with alpha 0x99, 153 of 255, about 60% opaque.
      labelTextView.setTextColor(0x99FFFFFF);
      labelTextView.setGravity(Gravity.CENTER_HORIZONTAL);

      TextWatcher textWatcher = new OverlayLabelWatcher(this, labelTextView);
      editText.addTextChangedListener(textWatcher);
      // Runs the watcher once on the prefilled text, so the label starts in the state typing would
      // give it.
      textWatcher.afterTextChanged(editText.getText());

      FrameLayout frameLayout = new FrameLayout(context);
      frameLayout.setPadding(0, BundleUtils.dpToPx(context, 8.0F), 0, BundleUtils.dpToPx(context, 8.0F));
      frameLayout.addView(editText);
      // Added after the field so the label is drawn on top of it.
      frameLayout.addView(labelTextView);
      return frameLayout;
    } else {
      editText.addTextChangedListener(new ErrorClearWatcher(this, errorTextView));

      LinearLayout view = new LinearLayout(context);
      view.setOrientation(LinearLayout.VERTICAL);
      view.addView(labelTextView);
      view.addView(editText);
      // The error view is added only when there is an error label. In the one-row layout it is
      // never added, so validate finds null and puts the error on the field through setError.
      if (errorLabel != null) {
        view.addView(errorTextView);
      }
      return view;
    }
  }

  @Override
  public Bundle readInput(View view) {
    EditText editText = (EditText) view.findViewById(editTextId);
    if (editText != null) {
      value = editText.getText().toString();
    }
    return toBundle();
  }

  @Override
  public boolean validate(View view) {
    Log2.Logger.debug("Verifying input pane. Pattern = " + pattern);
    EditText editText = (EditText) view.findViewById(editTextId);
    TextView errorTextView = (TextView) view.findViewById(errorViewId);
    // With no pattern, any text passes, including empty text.
    if (editText == null || TextUtils.isEmpty(pattern)) {
      Log2.Logger.debug("Can't find edit text.");
      return true;
    }
    // String.matches needs the whole text to match: the pattern "\\d{3}" accepts "123" but not
    // "1234". An invalid pattern makes this throw PatternSyntaxException.
    if (editText.getText().toString().matches(pattern)) {
      editText.setError(null);
      return true;
    }
    if (errorTextView == null) {
      editText.setError(errorLabel);
    } else {
      errorTextView.setVisibility(View.VISIBLE);
    }
    return false;
  }

  @Override
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("com.fortumo.android.key.LABEL", label);
    bundle.putString("com.fortumo.android.key.PARAM", param);
    bundle.putString("com.fortumo.android.key.VALUE", value);
    bundle.putString("con.fortumo.android.key.ERROR_LABEL", errorLabel);
    bundle.putString("con.fortumo.android.key.PATTERN", pattern);
    bundle.putInt("com.fortumo.android.key.TYPE", inputType);
    bundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);
    bundle.putBoolean("com.fortumo.android.key.ONE_ROW", oneRow);
    return bundle;
  }

  protected TextInputPane(Bundle bundle) {
    label = bundle.getString("com.fortumo.android.key.LABEL");
    param = bundle.getString("com.fortumo.android.key.PARAM");
    value = bundle.getString("com.fortumo.android.key.VALUE");
    errorLabel = bundle.getString("con.fortumo.android.key.ERROR_LABEL");
    pattern = bundle.getString("con.fortumo.android.key.PATTERN");
    inputType = bundle.getInt("com.fortumo.android.key.TYPE", 0);
    remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER", remember);
    oneRow = bundle.getBoolean("com.fortumo.android.key.ONE_ROW", false);
  }

  @Override
  public boolean isRemembered() {
    return remember;
  }

  @Override
  public String getParam() {
    return param;
  }

  @Override
  public String getValue(View view) {
    EditText editText = (EditText) view.findViewById(editTextId);
    return editText.getText().toString();
  }

  /**
   * Takes effect only when set before createView builds the view.
   */
  public void setOneRow(boolean oneRow) {
    this.oneRow = oneRow;
  }
}
