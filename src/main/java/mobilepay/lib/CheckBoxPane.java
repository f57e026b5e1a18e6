/*
 * Shows one check box whose state is reported as "true" or "false". createView prefers a
 * remembered value over the default, and validate compares the state with the expected rule,
 * setting or clearing the check box's error. readInput copies the live state before toBundle, and
 * the Bundle constructor reads the same keys back.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

public class CheckBoxPane extends Pane {
  private String label;
  private String param;
  private boolean checked;
  private int expected;
  private String errorLabel;
  private boolean remember;

  /**
   * Set in createView; the panes look the check box up by this id in later calls.
   */
  private int checkBoxId;

  protected CheckBoxPane(String label, String param, boolean checked, int expected, String errorLabel,
    boolean remember) {
    this.label = label;
    this.param = param;
    this.checked = checked;
    this.expected = expected;
    this.errorLabel = errorLabel;
    this.remember = remember;
  }

  @Override
  public View createView(Context context, DialogFactory factory) {
    String storedInput = ActionDialogBuilder.getUserInput(context, param);
    if (!TextUtils.isEmpty(storedInput)) {
      // parseBoolean yields true only for "true" in any letter case, so any other stored text
      // leaves the box unchecked. The "true"/"false" strings written by getValue round-trip.
      checked = Boolean.parseBoolean(storedInput);
    }
    CheckBox checkBox = factory.createCheckBox();
    checkBox.setText(Html.fromHtml(label));
    checkBox.setChecked(checked);
    checkBox.setId(checkBoxId = ActionDialogBuilder.generateId());
    return checkBox;
  }

  @Override
  public Bundle readInput(View view) {
    CheckBox checkBox = (CheckBox) view.findViewById(checkBoxId);
    if (checkBox != null) {
      checked = checkBox.isChecked();
    }
    return toBundle();
  }

  @Override
  public boolean validate(View view) {
    CheckBox checkBox = (CheckBox) view.findViewById(checkBoxId);
    // Passes when there is no rule, the view can't be found or there is no error text to show.
    if (expected == 0 || checkBox == null || TextUtils.isEmpty(errorLabel)) {
      return true;
    }
    // expected: 1 = must be checked, 2 = must be unchecked
    boolean checkedAsRequired = (checkBox.isChecked() && expected == 1);
    boolean uncheckedAsRequired = (!checkBox.isChecked() && expected == 2);
    if (checkedAsRequired || uncheckedAsRequired) {
      checkBox.setError(null);
      return true;
    }
    checkBox.setError(errorLabel);
    return false;
  }

  @Override
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("com.fortumo.android.key.LABEL", label);
    bundle.putString("com.fortumo.android.key.PARAM", param);
    bundle.putBoolean("com.fortumo.android.key.CHECKED", checked);
    bundle.putInt("com.fortumo.adnroid.key.EXPECTED", expected);
    bundle.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
    bundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);
    return bundle;
  }

  @Override
  public boolean isRemembered() {
    return remember;
  }

  protected CheckBoxPane(Bundle in) {
    label = in.getString("com.fortumo.android.key.LABEL");
    param = in.getString("com.fortumo.android.key.PARAM");
    checked = in.getBoolean("com.fortumo.android.key.CHECKED");
    // A missing rule defaults to 0, meaning the box is not checked.
    expected = in.getInt("com.fortumo.adnroid.key.EXPECTED", 0);
    errorLabel = in.getString("com.fortumo.android.key.ERROR_LABEL");
    remember = in.getBoolean("com.fortumo.android.key.REMEMBER");
  }

  @Override
  public String getParam() {
    return param;
  }

  @Override
  public String getValue(View view) {
    CheckBox checkBox = (CheckBox) view.findViewById(checkBoxId);
    // Always "true" or "false", so getParams never drops this pane as empty.
    return Boolean.toString(checkBox.isChecked());
  }
}
