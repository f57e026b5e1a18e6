/*
 * Shows a list of Choice options as radio buttons with an optional hidden error line, and reports
 * the value of the checked option. selected is an index into options; createView prefers a
 * remembered value that equals an option's value, checks that button, and records the generated
 * ids in groupId and buttonIds so later calls can map the checked button id back to an index.
 * validate compares that index with expected and shows or hides the error line. toBundle and the
 * Bundle constructor store the options as COUNT plus indexed LABEL and VALUE keys.
 */
package mobilepay.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RadioGroupPane extends Pane {
  private ActionDialogBuilder.Choice[] options;
  private String param;
  private int selected;
  private int expected;
  private String errorLabel;
  private boolean remember;

  /**
   * -1 is View.NO_ID, for which findViewById returns null, so before createView validate passes
   * and getValue returns null.
   */
  private int groupId = -1;
  private int errorViewId = -1;
  /**
   * Same length as options; entry i is the id of the button for options[i].
   */
  private int[] buttonIds;

  protected RadioGroupPane(String param, ActionDialogBuilder.Choice[] options, int defaultSelected, int expected,
    String errorLabel, boolean remember) {
    this.param = param;
    this.options = options;
    this.selected = defaultSelected;
    this.expected = expected;
    this.errorLabel = errorLabel;
    // Sized from options here, so options must not be null.
    buttonIds = new int[options.length];
    this.remember = remember;
  }

  @Override
  public View createView(Context context, DialogFactory factory) {
    String storedInput = ActionDialogBuilder.getUserInput(context, param);
    if (!TextUtils.isEmpty(storedInput)) {
      // The first option whose value equals the stored text wins; with no match, selected keeps
      // its earlier index.
      for (int i = 0; i < options.length; i++) {
        if (storedInput.equals(options[i].value)) {
          selected = i;
          break;
        }
      }
    }
    RadioGroup radioGroup = new RadioGroup(context);
    radioGroup.setId(groupId = ActionDialogBuilder.generateId());
    for (int i = 0; i < options.length; i++) {
      RadioButton button = factory.createRadioButton();
      button.setText(options[i].label);
      button.setId(buttonIds[i] = ActionDialogBuilder.generateId());
      radioGroup.addView(button);
      // A selected of -1 or past the end checks no button.
      if (selected == i) {
        button.setChecked(true);
      }
    }
    // Without an error label no error view exists; validate then finds null and passes.
    if (errorLabel != null) {
      TextView errorTextView = new TextView(context);
      errorTextView.setTextColor(Color.RED);
      errorTextView.setText(errorLabel);
      errorTextView.setId(errorViewId = ActionDialogBuilder.generateId());
      errorTextView.setVisibility(View.GONE);
      radioGroup.addView(errorTextView);
    }
    return radioGroup;
  }

  @Override
  public Bundle readInput(View view) {
    RadioGroup radioGroup = (RadioGroup) view.findViewById(groupId);
    if (radioGroup != null) {
      selected = getCheckedIndex(radioGroup);
    }
    return toBundle();
  }

  @Override
  public boolean validate(View view) {
    RadioGroup radioGroup = (RadioGroup) view.findViewById(groupId);
    TextView errorTextView = (TextView) view.findViewById(errorViewId);
    // expected of -1 means no rule, so any selection passes.
    if (errorTextView == null || radioGroup == null || expected == -1 || TextUtils.isEmpty(errorLabel)) {
      return true;
    }
    // getCheckedIndex returns -1 when nothing is checked, so an empty selection never passes.
    int checkedIndex = getCheckedIndex(radioGroup);
    if (checkedIndex == expected) {
      errorTextView.setVisibility(View.GONE);
      return true;
    } else {
      errorTextView.setVisibility(View.VISIBLE);
      return false;
    }
  }

  @Override
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("com.fortumo.android.key.PARAM", param);
    // May be -1 when readInput found nothing checked, which then restores with no button checked.
    bundle.putInt("com.fortumo.android.key.SELECTED", selected);
    bundle.putInt("com.fortumo.android.key.EXPECTED", expected);
    bundle.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
    bundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);
    bundle.putInt("com.fortumo.android.key.COUNT", options.length);
    for (int i = 0; i < options.length; i++) {
      bundle.putString("com.fortumo.android.key.LABEL" + i, options[i].label);
      bundle.putString("com.fortumo.android.key.VALUE" + i, options[i].value);
    }
    return bundle;
  }

  @Override
  public boolean isRemembered() {
    return remember;
  }

  protected RadioGroupPane(Bundle bundle) {
    param = bundle.getString("com.fortumo.android.key.PARAM");
    selected = bundle.getInt("com.fortumo.android.key.SELECTED");
    // A missing rule defaults to -1, no rule, while a missing SELECTED defaults to 0, the first
    // option.
    expected = bundle.getInt("com.fortumo.android.key.EXPECTED", -1);
    errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
    remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
    int count = bundle.getInt("com.fortumo.android.key.COUNT");
    options = new ActionDialogBuilder.Choice[count];
    buttonIds = new int[count];
    for (int i = 0; i < count; i++) {
      options[i] = new ActionDialogBuilder.Choice(bundle.getString("com.fortumo.android.key.LABEL" + i),
        bundle.getString("com.fortumo.android.key.VALUE" + i));
    }
  }

  @Override
  public String getParam() {
    return param;
  }

  @Override
  public String getValue(View view) {
    RadioGroup radioGroup = (RadioGroup) view.findViewById(groupId);
    if (radioGroup == null) {
      Log2.Logger.debug("RadioGroupPane.getValue(View) : radioGroupIsn't found");
      return null;
    }
    int checkedIndex = getCheckedIndex(radioGroup);
    // With nothing checked there is no value.
    ActionDialogBuilder.Choice choice = (checkedIndex < 0) ? null : options[checkedIndex];
    if (choice != null) {
      return choice.value;
    }
    return null;
  }

  // -1 when no button is checked
  private int getCheckedIndex(RadioGroup group) {
    // This is -1 when nothing is checked; button ids come from the counter and start at 100, so no
    // entry matches and the loop ends with -1.
    int checkedRadioButtonId = group.getCheckedRadioButtonId();

    for (int i = 0; i < buttonIds.length; i++) {
      if (buttonIds[i] == checkedRadioButtonId) {
        return i;
      }
    }
    return -1;
  }
}
