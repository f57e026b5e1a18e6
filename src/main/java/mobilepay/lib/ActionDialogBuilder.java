/*
 * Builds an action dialog from an ordered list of panes (text input, HTML label, check box, radio
 * group, web and select), each of which can make its view, validate it, read its value and turn
 * itself into a Bundle. Panes come either from the nested Builder or from a Bundle written by
 * toBundle, which stores type codes 1 to 6 under keys suffixed with the pane index, so the
 * constructor and toBundle must stay in step. createDialog builds a scroll view around a vertical
 * layout whose id is kept in contentId, and validatePanes, getParams and toBundle find the pane
 * views through that id in the current dialog. bindDialog wires the submit, cancel and dismiss
 * listeners, and submit forwards a positive click only when the panes validate. getParams gathers
 * non-empty param/value pairs and saves remembered ones to shared preferences, which getUserInput
 * reads back to prefill panes.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class ActionDialogBuilder extends DialogBuilder {

  /**
   * Static and shared by every builder and pane through generateId, so ids handed out in one
   * process never repeat; the first id is 100.
   */
  private static int idCounter = 100;
  /**
   * Set by createDialog or bindDialog. While it is null, validation passes and getParams returns
   * an empty map.
   */
  private Dialog dialog = null;

  /**
   * Raw list of Pane in display order; position i matches the index suffix used for the pane keys
   * in bundles.
   */
  protected final ArrayList panes = new ArrayList();
  protected String submitText;
  protected String cancelText;
  protected String header;
  protected boolean showIcon;
  /**
   * -1 selects the "cart" drawable in buildContent instead of a resource id.
   */
  protected int iconId = -1;

  /**
   * Id of the vertical layout made by buildContent; it gets a new value each time content is
   * built.
   */
  private int contentId;

  /**
   * Reads the texts and icon settings, then PANE_COUNT panes, where each pane's type code picks
   * its class and its nested bundle gives its state. A missing count gives no panes. Type 0 or an
   * unknown code is logged and skipped, so the list can be shorter than the count: codes 1, 9, 3
   * give a TextInputPane followed by a CheckBoxPane.
   */
  public ActionDialogBuilder(Bundle bundle) {
    submitText = bundle.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
    cancelText = bundle.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
    header = bundle.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
    iconId = bundle.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
    showIcon = bundle.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);

    int paneCount = bundle.getInt("com.fortumo.android.key.PANE_COUNT");
    for (int i = 0; i < paneCount; i++) {
      int paneType = bundle.getInt("com.fortumo.android.key.PANE_TYPE" + i, 0);
      Bundle paneBundle = bundle.getBundle("com.fortumo.android.bundle.PANE" + i);
      Pane pane = null;
      switch (paneType) {
      case 1:
        pane = new TextInputPane(paneBundle);
        break;
      case 2:
        pane = new HtmlPane(paneBundle);
        break;
      case 3:
        pane = new CheckBoxPane(paneBundle);
        break;
      case 4:
        pane = new RadioGroupPane(paneBundle);
        break;
      case 5:
        // The web pane reports URLs back to this builder, just as addAction wires it.
        pane = new WebPane(paneBundle);
        ((WebPane) pane).setUrlListener(this);
        break;
      case 6:
        pane = new SelectPane(paneBundle);
        break;
      default:
        Log2.Logger.debug("DcbActionDialogBuilder(Bundle) : can't extract pane from bundle.");
      }
      if (pane != null) {
        panes.add(pane);
      }
    }
  }

  /**
   * Returns the current counter, then increments it: the first call gives 100, the next 101.
   */
  protected static int generateId() {
    return idCounter++;
  }

  /**
   * Nothing is sent when validation fails; the panes are left showing their own errors.
   */
  final void submit() {
    if (validatePanes()) {
      if (clickListener != null) {
        clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
      }
    }
  }

  /**
   * With no dialog or no content view there is nothing to check, so this returns true and submit
   * goes ahead.
   */
  private boolean validatePanes() {
    if (dialog == null) {
      return true;
    }
    View view = dialog.findViewById(contentId);
    if (view == null) {
      return true;
    }

    // every pane is validated so each one can show its own error
    boolean valid = true;
    for (Iterator it = panes.iterator(); it.hasNext();) {
      Pane pane = (Pane) it.next();
      if ((!pane.validate(view)) && valid) {
        valid = false;
      }
    }
    return valid;
  }

  @Override
  public void setIcon(int id) {
    iconId = id;
  }

  /**
   * Each pane's param and current value are read from the content view, and pairs with an empty
   * param or value are dropped. If two panes share a param, the later pane's value replaces the
   * earlier one in the map. Remembered pairs are also written to the preferences file under their
   * param, and the editor is then handed to PrefsEditor.save.
   */
  @Override
  public Map getParams() {
    final Map userInputs = new HashMap();
    if (dialog == null) {
      Log2.Logger.debug("DcbActionDialogBuilder.getParams() : dialog isn't created");
      return userInputs;
    }
    View view = dialog.findViewById(contentId);
    if (view == null) {
      Log2.Logger.debug("DcbActionDialogBuilder.getParams() : dialog's content pane isn't found");
      return userInputs;
    }
    SharedPreferences.Editor editor = null;
    if (dialog != null) {
      SharedPreferences sp = dialog.getContext().getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS",
        Context.MODE_PRIVATE);
      editor = sp.edit();
    }
    for (final Iterator it = panes.iterator(); it.hasNext();) {
      Pane pane = (Pane) it.next();
      String param = pane.getParam();
      String value = pane.getValue(view);
      if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(value)) {
        if (pane.isRemembered() && editor != null) {
          editor.putString(param, value);
        }
        userInputs.put(param, value);
      }
    }
    PrefsEditor.save(editor);
    return userInputs;
  }

  /**
   * Type codes here must match the switch in the Bundle constructor; an unknown class is written
   * as 0, which that constructor skips. When the content view exists, readInput first copies the
   * live widget state into each pane; otherwise each pane's stored fields are saved as they are.
   */
  @Override
  public Bundle toBundle() {
    View view = null;
    if (dialog != null) {
      view = dialog.findViewById(contentId);
    }
    Bundle bundle = new Bundle();
    bundle.putString("com.fortumo.android.key.ATYPE", "DCB");
    bundle.putInt("com.fortumo.android.key.PANE_COUNT", panes.size());
    bundle.putString("com.fortumo.android.key.SUBMIT_TEXT_KEY", submitText);
    bundle.putString("com.fortumo.android.key.CANCLE_TEXT_KEY", cancelText);
    bundle.putString("com.fortumo.android.key.HEADER_TEXT_KEY", header);
    bundle.putBoolean("com.fortumo.android.key.SHOW_ICON_KEY", showIcon);
    bundle.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);

    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.get(i);
      int paneType = 0;

      if (pane instanceof HtmlPane) {
        paneType = 2;
      } else if (pane instanceof TextInputPane) {
        paneType = 1;
      } else if (pane instanceof CheckBoxPane) {
        paneType = 3;
      } else if (pane instanceof RadioGroupPane) {
        paneType = 4;
      } else if (pane instanceof WebPane) {
        paneType = 5;
      } else if (pane instanceof SelectPane) {
        paneType = 6;
      } else {
        Log2.Logger.debug("DcbActionDialogBuilder.toBundle() : unknown pane class");
      }
      bundle.putInt("com.fortumo.android.key.PANE_TYPE" + i, paneType);
      Bundle paneBundle = (view != null) ? pane.readInput(view) : pane.toBundle();
      bundle.putBundle("com.fortumo.android.bundle.PANE" + i, paneBundle);
    }
    return bundle;
  }

  /**
   * Returns the remembered value for param, or null. For the param "msisdn" in any letter case
   * with nothing stored, the value comes from MsisdnProvider instead.
   */
  protected static String getUserInput(Context context, String param) {
    SharedPreferences sp = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE);
    String value = sp.getString(param, null);

    if (TextUtils.isEmpty(value) && "msisdn".equalsIgnoreCase(param)) {
      value = MsisdnProvider.getMsisdn(context);
    }
    return value;
  }

  /**
   * Null submit or cancel texts fall back to the "ok" and "cancel" strings from BundleUtils. The
   * text array holds submit first, null in the middle and cancel last. buildContent gives
   * contentId a new value, so the dialog field and contentId both refer to this latest dialog.
   */
  @Override
  public Dialog createDialog(Context context, DialogFactory factory) {
    String ok = (submitText == null) ? BundleUtils.getString(context, "ok", new String[0]) : submitText;
    String cancel = (cancelText == null) ? BundleUtils.getString(context, "cancel", new String[0]) : cancelText;
    String[] buttonTexts = { ok, null, cancel };
    View content = buildContent(context, factory);

    dialog = factory.buildCustom(header, buttonTexts, content, null);
    return dialog;
  }

  @Override
  public void bindDialog(Context context, Dialog dialog, DialogFactory factory) {
    // When handed a different dialog, fresh content is built and moved into it. The view with id 9
    // must be detached from its parent first, since a view can have only one parent. The handed
    // dialog then holds the content, so it is the one validated and read.
    if (dialog != this.dialog) {
      Dialog newDialog = createDialog(context, factory);
      View content = newDialog.findViewById(9);
      ((ViewGroup) content.getParent()).removeAllViews();
      dialog.setContentView(content);
      this.dialog = dialog;
    }

    // without a known button id, show the dialog and look the button up by its label
    Button okbutton = (Button) dialog.findViewById(4);
    // findButtonByText walks the window's decor view, so the dialog is shown before that search.
    if (okbutton == null) {
      dialog.show();
      if (okbutton == null) {
        okbutton = findButtonByText(dialog,
          (submitText == null) ? BundleUtils.getString(context, "ok", new String[0]) : submitText);
      }
    }
    okbutton.setOnClickListener(new SubmitListener(this));

    // The cancel button is optional; without one, only the cancel listener set below is attached.
    Button cancelbutton = (Button) dialog.findViewById(5);
    if (cancelbutton != null) {
      cancelbutton.setOnClickListener(new CancelListener(this, dialog));
    }
    dialog.setOnCancelListener(new DismissListener(this));
  }

  /**
   * Wraps the pane views in a scroll view so a long form can scroll. With showIcon, only the view
   * at index 0 is put in a horizontal row with the icon on its left, so if pane 0 yields no view,
   * no icon appears. Null pane views are logged and left out.
   */
  private View buildContent(Context context, DialogFactory factory) {
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setMinimumWidth(BundleUtils.dpToPx(context, 280.0F));
    contentId = generateId();
    content.setId(contentId);

    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.get(i);
      View v = pane.createView(context, factory);
      if (v != null) {
        if ((this.showIcon) && (i == 0)) {
          LinearLayout outerLayout = new LinearLayout(context);
          outerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          layoutParams.leftMargin = BundleUtils.dpToPx(context, 24.0F);
          layoutParams.rightMargin = BundleUtils.dpToPx(context, 24.0F);
          v.setLayoutParams(layoutParams);
          outerLayout.setOrientation(LinearLayout.HORIZONTAL);

          ImageView icon = new ImageView(context);
          LinearLayout.LayoutParams iconlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          iconlp.leftMargin = BundleUtils.dpToPx(context, 12.0F);
          iconlp.bottomMargin = BundleUtils.dpToPx(context, 12.0F);
          icon.setLayoutParams(iconlp);
          // Without an explicit resource id, the drawable named "cart" is loaded through
          // BundleUtils.
          if (iconId == -1) {
            icon.setImageDrawable(BundleUtils.getDrawable(context, "cart"));
          } else {
            icon.setImageDrawable(context.getResources().getDrawable(iconId));
          }
          outerLayout.addView(icon);

          outerLayout.addView(v);
          content.addView(outerLayout);
        } else {
          content.addView(v);
        }
      } else {
        Log2.Logger.debug("DcbActionDialogBuilder.create(Context) : created pane view is null.");
      }
    }
    ScrollView sv = new ScrollView(context);
    sv.addView(content);
    return sv;
  }

  /**
   * Fluent builder whose calls add panes in display order. build returns the same instance, so
   * Builder calls made after build still change it. The header is never set here and stays null.
   */
  public static class Builder {
    private ActionDialogBuilder target;

    public Builder() {
      target = new ActionDialogBuilder();
    }

    public Builder addLabel(String labelHtml) {
      target.panes.add(new HtmlPane(labelHtml));
      return this;
    }

    public Builder addSelection(String param, Choice[] choice, int defaultChoice, int expectedChoice,
      String errorLabel, boolean remember) {
      target.panes.add(new SelectPane(param, choice, defaultChoice, expectedChoice, errorLabel, remember));
      return this;
    }

    public Builder setSubmitText(String submitText) {
      target.submitText = submitText;
      return this;
    }

    public Builder setCancelText(String cancelText) {
      target.cancelText = cancelText;
      return this;
    }

    /**
     * encoding becomes the EditText input type, and oneLiner selects the layout that lays the
     * label over the field.
     */
    public Builder addTextInput(String labelHtml, String param, String defaultValue, String pattern,
      String errorLabel, int encoding, boolean remember, boolean oneLiner) {
      TextInputPane pane = new TextInputPane(labelHtml, param, defaultValue, pattern, errorLabel, encoding, remember);
      pane.setOneRow(oneLiner);
      target.panes.add(pane);
      return this;
    }

    public Builder addAction(String urlTemplate) {
      WebPane pane = new WebPane(urlTemplate);
      pane.setUrlListener(target);
      target.panes.add(pane);
      return this;
    }

    public Builder addCheckBox(String labelHtml, String param, boolean defaultValue, int expectedChoice,
      String errorLabel, boolean remember) {
      target.panes.add(new CheckBoxPane(labelHtml, param, defaultValue, expectedChoice, errorLabel, remember));
      return this;
    }

    public Builder addRadioGroup(String param, Choice[] choice, int defaultChoice, int expectedChoice,
      String errorLabel, boolean remember) {
      target.panes.add(new RadioGroupPane(param, choice, defaultChoice, expectedChoice, errorLabel, remember));
      return this;
    }

    public Builder setShowIcon(boolean showIcon) {
      target.showIcon = showIcon;
      return this;
    }

    public ActionDialogBuilder build() {
      return target;
    }
  }

  /**
   * label is the text shown; value is what getParams reports and what remembered input is matched
   * against.
   */
  public static class Choice {
    public final String label;
    public final String value;

    public Choice(String label, String value) {
      this.label = label;
      this.value = value;
    }
  }

  /**
   * Used by Builder; every field keeps its default, including iconId of -1.
   */
  protected ActionDialogBuilder() {
  }

  /**
   * Depth-first search of the view tree using a stack. Each child's label is compared ignoring
   * case and the first match is returned, or null when no button matches.
   */
  private Button findButtonByText(Dialog aDialog, String aText) {
    Stack stack = new Stack();
    View view = aDialog.getWindow().getDecorView();
    stack.push(view);
    while (!stack.isEmpty()) {
      view = (View) stack.pop();
      if ((view instanceof ViewGroup)) {
        ViewGroup vgroup = (ViewGroup) view;
        int size = vgroup.getChildCount();
        for (int i = 0; i < size; i++) {
          View childView = vgroup.getChildAt(i);
          if ((childView instanceof Button)) {
            Button btn = (Button) childView;
            String btnText = btn.getText().toString();
            if (aText.equalsIgnoreCase(btnText)) {
              return btn;
            }
          }
          stack.push(childView);
        }
      }
    }
    return null;
  }

}
