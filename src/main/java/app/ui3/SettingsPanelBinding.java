/*
 * Builds a typed holder for the settings panel layout, whose root is a LinearLayout. inflate()
 * creates the view tree, can add it to a parent, and then calls bind(). bind() requires
 * twenty-five views in a fixed order and stops with a NullPointerException naming the first id it
 * cannot find. Only part of the checked views become public fields, and field numbers do not
 * follow id numbers, so the constructor's assignments are the reference for which id each field
 * holds.
 */
package app.ui3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;
import androidx.viewbinding.ViewBindings;

/** View binding for the settings panel layout. */
public final class SettingsPanelBinding {
  /** Root view of the inflated layout. */
  private final LinearLayout root;

  /**
   * An ImageButton despite the field name. It is the required lookup of settings_button.
   */
  public final ImageButton button;

  /**
   * Required lookups: settings_check_box here and settings_check_box_2 in checkBox2.
   */
  public final CheckBox checkBox;

  public final CheckBox checkBox2;

  /**
   * Holds settings_relative_layout_1. The content_layout view checked first in bind() is not
   * exposed.
   */
  public final RelativeLayout relativeLayout1;

  /**
   * Holds settings_linear_layout. linearLayout2 through linearLayout5 hold
   * settings_linear_layout_1 through settings_linear_layout_4.
   */
  public final LinearLayout linearLayout1;

  public final RelativeLayout relativeLayout2;

  public final LinearLayout linearLayout2;

  public final RelativeLayout relativeLayout3;

  public final LinearLayout linearLayout3;

  public final LinearLayout linearLayout4;

  public final LinearLayout linearLayout5;

  /**
   * The seven text fields hold a subset of twelve required text views: textView1 to textView7 map
   * to settings_text_view_1, _2, _4, _6, _9, _10 and _11.
   */
  public final TextView textView1;

  public final TextView textView2;

  public final TextView textView3;

  public final TextView textView4;

  public final TextView textView5;

  public final TextView textView6;

  public final TextView textView7;

  /**
   * Required lookup of settings_divider, typed as a plain View.
   */
  public final View divider;

  /**
   * Parameters follow bind()'s lookup order, one per required view, plus the root. Views that do
   * not map to a field, such as content_layout, settings_text_view and settings_text_view_3, are
   * discarded after construction.
   */
  private SettingsPanelBinding(
      LinearLayout root,
      ImageButton button,
      CheckBox checkBox,
      CheckBox checkBox2,
      RelativeLayout relativeLayout,
      RelativeLayout relativeLayout1,
      LinearLayout linearLayout,
      RelativeLayout relativeLayout2,
      LinearLayout linearLayout1,
      RelativeLayout relativeLayout3,
      LinearLayout linearLayout2,
      LinearLayout linearLayout3,
      LinearLayout linearLayout4,
      TextView textView,
      TextView textView1,
      TextView textView2,
      TextView textView3,
      TextView textView4,
      TextView textView5,
      TextView textView6,
      TextView textView7,
      TextView textView8,
      TextView textView9,
      TextView textView10,
      TextView textView11,
      View divider) {
    this.root = root;
    this.button = button;
    this.checkBox = checkBox;
    this.checkBox2 = checkBox2;
    // The parameter relativeLayout, which is content_layout, is skipped. Fields take the numbered
    // relative layouts directly.
    this.relativeLayout1 = relativeLayout1;
    // Linear layout fields are offset by one: field N receives the parameter for id suffix N−1,
    // with the unnumbered settings_linear_layout going to linearLayout1.
    this.linearLayout1 = linearLayout;
    this.relativeLayout2 = relativeLayout2;
    this.linearLayout2 = linearLayout1;
    this.relativeLayout3 = relativeLayout3;
    this.linearLayout3 = linearLayout2;
    this.linearLayout4 = linearLayout3;
    this.linearLayout5 = linearLayout4;
    this.textView1 = textView1;
    this.textView2 = textView2;
    // From here the text fields skip ids. For example, textView3 is settings_text_view_4 and
    // textView5 is settings_text_view_9.
    this.textView3 = textView4;
    this.textView4 = textView6;
    this.textView5 = textView9;
    this.textView6 = textView10;
    this.textView7 = textView11;
    this.divider = divider;
  }

  /**
   * Returns the root view of the layout.
   */
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Inflates the layout, optionally attaches it to the parent, and binds it.
   */
  public static SettingsPanelBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params. A true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(LayoutRes.settings_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // When binding fails, the exception comes after any addView above, so the parent may already
    // contain the unbound view.
    return bind(root);
  }

  /**
   * Binds an inflated layout; throws NullPointerException when a required view is missing.
   */
  public static SettingsPanelBinding bind(View rootView) {
    int id;
    // id is reassigned before each lookup and is left unchanged when a check fails, which is how
    // the final message knows which view was missing.
    id = IdRes.settings_button;
    ImageButton button = ViewBindings.findChildViewById(rootView, id);
    if (button != null) {
      id = IdRes.settings_check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox != null) {
        id = IdRes.settings_check_box_2;
        CheckBox checkBox2 = ViewBindings.findChildViewById(rootView, id);
        if (checkBox2 != null) {
          // This shared content_layout id is typed as a RelativeLayout here. Because the generic
          // result is cast on assignment, a different view type throws ClassCastException instead
          // of reaching the null check.
          id = IdRes.content_layout;
          RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
          if (relativeLayout != null) {
            id = IdRes.settings_relative_layout_1;
            RelativeLayout relativeLayout1 = ViewBindings.findChildViewById(rootView, id);
            if (relativeLayout1 != null) {
              id = IdRes.settings_linear_layout;
              LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
              if (linearLayout != null) {
                id = IdRes.settings_relative_layout_2;
                RelativeLayout relativeLayout2 = ViewBindings.findChildViewById(rootView, id);
                if (relativeLayout2 != null) {
                  id = IdRes.settings_linear_layout_1;
                  LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
                  if (linearLayout1 != null) {
                    id = IdRes.settings_relative_layout_3;
                    RelativeLayout relativeLayout3 = ViewBindings.findChildViewById(rootView, id);
                    if (relativeLayout3 != null) {
                      id = IdRes.settings_linear_layout_2;
                      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
                      if (linearLayout2 != null) {
                        id = IdRes.settings_linear_layout_3;
                        LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
                        if (linearLayout3 != null) {
                          id = IdRes.settings_linear_layout_4;
                          LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
                          if (linearLayout4 != null) {
                            id = IdRes.settings_text_view;
                            // settings_text_view through settings_text_view_11 are all required,
                            // even though only seven of them are kept.
                            TextView textView = ViewBindings.findChildViewById(rootView, id);
                            if (textView != null) {
                              id = IdRes.settings_text_view_1;
                              TextView textView1 = ViewBindings.findChildViewById(rootView, id);
                              if (textView1 != null) {
                                id = IdRes.settings_text_view_2;
                                TextView textView2 = ViewBindings.findChildViewById(rootView, id);
                                if (textView2 != null) {
                                  id = IdRes.settings_text_view_3;
                                  TextView textView3 = ViewBindings.findChildViewById(rootView, id);
                                  if (textView3 != null) {
                                    id = IdRes.settings_text_view_4;
                                    TextView textView4 = ViewBindings.findChildViewById(rootView, id);
                                    if (textView4 != null) {
                                      id = IdRes.settings_text_view_5;
                                      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
                                      if (textView5 != null) {
                                        id = IdRes.settings_text_view_6;
                                        TextView textView6 = ViewBindings.findChildViewById(rootView, id);
                                        if (textView6 != null) {
                                          id = IdRes.settings_text_view_7;
                                          TextView textView7 = ViewBindings.findChildViewById(rootView, id);
                                          if (textView7 != null) {
                                            id = IdRes.settings_text_view_8;
                                            TextView textView8 = ViewBindings.findChildViewById(rootView, id);
                                            if (textView8 != null) {
                                              id = IdRes.settings_text_view_9;
                                              TextView textView9 = ViewBindings.findChildViewById(rootView, id);
                                              if (textView9 != null) {
                                                id = IdRes.settings_text_view_10;
                                                TextView textView10 = ViewBindings.findChildViewById(rootView, id);
                                                if (textView10 != null) {
                                                  id = IdRes.settings_text_view_11;
                                                  TextView textView11 = ViewBindings.findChildViewById(rootView, id);
                                                  if (textView11 != null) {
                                                    id = IdRes.settings_divider;
                                                    // Typed as View, so any view with the
                                                    // settings_divider id passes this check regardless
                                                    // of its class.
                                                    View divider = ViewBindings.findChildViewById(rootView, id);
                                                    if (divider != null) {
                                                      // Unlike the other bindings, the root is cast only
                                                      // here, after every lookup has succeeded. A root
                                                      // that is not a LinearLayout therefore fails only
                                                      // once all twenty-five views were found.
                                                      return new SettingsPanelBinding(
                                                          (LinearLayout) rootView, button, checkBox,
                                                          checkBox2, relativeLayout, relativeLayout1,
                                                          linearLayout, relativeLayout2, linearLayout1,
                                                          relativeLayout3, linearLayout2, linearLayout3,
                                                          linearLayout4, textView, textView1,
                                                          textView2, textView3, textView4, textView5,
                                                          textView6, textView7, textView8, textView9,
                                                          textView10, textView11, divider);
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Example: if settings_text_view_7 is missing, id still holds it, and the message ends with
    // that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
