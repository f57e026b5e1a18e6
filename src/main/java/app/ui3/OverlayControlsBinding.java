/*
 * Builds a typed holder for the overlay controls layout, whose root is a ConstraintLayout.
 * inflate() creates the view tree, can add it to a parent, and hands it to bind(). bind() looks up
 * each listed view in order and requires every one, so a single missing id aborts binding with a
 * NullPointerException naming that id. Only a subset of the checked views is kept as public
 * fields. The rest are confirmed present but not exposed.
 */
package app.ui3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import app.res.IdRes;
import app.res.LayoutRes;
import androidx.viewbinding.ViewBindings;

/** View binding for the overlay controls layout. */
public final class OverlayControlsBinding {
  /** Root view of the inflated layout. */
  private final ConstraintLayout root;

  /**
   * Required lookup of overlay_image_button.
   */
  public final ImageButton imageButton;

  /**
   * Required lookup of overlay_button, separate from the four numbered buttons, which are checked
   * but not kept.
   */
  public final Button button;

  /**
   * Required lookup of overlay_image_view.
   */
  public final ImageView imageView;

  /**
   * Holds the view from overlay_linear_layout. Field suffixes run one ahead of the id suffixes:
   * linearLayout2 is overlay_linear_layout_1 and linearLayout3 is overlay_linear_layout_2.
   */
  public final LinearLayout linearLayout1;

  public final RelativeLayout relativeLayout;

  public final LinearLayout linearLayout2;

  public final LinearLayout linearLayout3;

  /**
   * Holds overlay_text_view. textView2 holds overlay_text_view_1, and textView3 holds
   * overlay_text_view_3.
   */
  public final TextView textView1;

  public final TextView textView2;

  public final TextView textView3;

  /**
   * Takes all seventeen looked-up views in bind()'s order, plus the root, which arrives both as
   * root and as constraintLayout1. Parameters without a matching field are discarded once the
   * constructor returns.
   */
  private OverlayControlsBinding(
      ConstraintLayout root,
      Button button1,
      Button button2,
      Button button3,
      Button button4,
      ImageButton imageButton,
      Button button,
      Guideline guideline,
      ImageView imageView,
      ConstraintLayout constraintLayout,
      ConstraintLayout constraintLayout1,
      LinearLayout linearLayout,
      RelativeLayout relativeLayout,
      LinearLayout linearLayout1,
      LinearLayout linearLayout2,
      TextView textView,
      TextView textView1,
      TextView textView2,
      TextView textView3) {
    this.root = root;
    this.imageButton = imageButton;
    this.button = button;
    this.imageView = imageView;
    // Parameter names are shifted against field names here, so a field's number does not match its
    // id number. Check the assignment before relying on a field.
    this.linearLayout1 = linearLayout;
    this.relativeLayout = relativeLayout;
    this.linearLayout2 = linearLayout1;
    this.linearLayout3 = linearLayout2;
    // textView1 takes overlay_text_view and textView2 takes overlay_text_view_1. The parameter for
    // overlay_text_view_2 is not assigned to any field.
    this.textView1 = textView;
    this.textView2 = textView1;
    this.textView3 = textView3;
  }

  /**
   * Returns the root view of the layout.
   */
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Inflates the layout, optionally attaches it to the parent, and binds it.
   */
  public static OverlayControlsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false, so the parent only shapes layout params. The view is added by hand
    // below when requested.
    View root = inflater.inflate(LayoutRes.overlay_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an inflated layout; throws NullPointerException when a required view is missing.
   */
  public static OverlayControlsBinding bind(View rootView) {
    // Holds the last id tried, so the throw at the end names the first missing view. Every lookup
    // in this method is required.
    int id;
    id = IdRes.overlay_button_1;
    Button button1 = ViewBindings.findChildViewById(rootView, id);
    if (button1 != null) {
      id = IdRes.overlay_button_2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 != null) {
        id = IdRes.overlay_button_3;
        Button button3 = ViewBindings.findChildViewById(rootView, id);
        if (button3 != null) {
          id = IdRes.overlay_button_4;
          Button button4 = ViewBindings.findChildViewById(rootView, id);
          if (button4 != null) {
            id = IdRes.overlay_image_button;
            ImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
            if (imageButton != null) {
              id = IdRes.overlay_button;
              Button button = ViewBindings.findChildViewById(rootView, id);
              if (button != null) {
                id = IdRes.overlay_guideline;
                // The Guideline must be present for binding to succeed, even though the result
                // keeps no reference to it.
                Guideline guideline = ViewBindings.findChildViewById(rootView, id);
                if (guideline != null) {
                  id = IdRes.overlay_image_view;
                  ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                  if (imageView != null) {
                    id = IdRes.content_layout;
                    // content_layout is also used by SettingsPanelBinding, where it is looked up
                    // as a RelativeLayout. Here the assignment to ConstraintLayout casts the
                    // generic result, so a view of a different type throws ClassCastException
                    // rather than returning null.
                    ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
                    if (constraintLayout != null) {
                      // The root cast happens only after content_layout is found. A root that is
                      // not a ConstraintLayout throws here.
                      ConstraintLayout rootLayout = (ConstraintLayout) rootView;
                      id = IdRes.overlay_linear_layout;
                      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
                      if (linearLayout != null) {
                        id = IdRes.overlay_relative_layout;
                        RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
                        if (relativeLayout != null) {
                          id = IdRes.overlay_linear_layout_1;
                          LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
                          if (linearLayout1 != null) {
                            id = IdRes.overlay_linear_layout_2;
                            LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
                            if (linearLayout2 != null) {
                              id = IdRes.overlay_text_view;
                              TextView textView = ViewBindings.findChildViewById(rootView, id);
                              if (textView != null) {
                                id = IdRes.overlay_text_view_1;
                                TextView textView1 = ViewBindings.findChildViewById(rootView, id);
                                if (textView1 != null) {
                                  id = IdRes.overlay_text_view_2;
                                  TextView textView2 = ViewBindings.findChildViewById(rootView, id);
                                  if (textView2 != null) {
                                    id = IdRes.overlay_text_view_3;
                                    TextView textView3 = ViewBindings.findChildViewById(rootView, id);
                                    if (textView3 != null) {
                                      // Reached only when all seventeen required lookups returned
                                      // non-null views. rootLayout fills both the root slot and
                                      // the constraintLayout1 slot.
                                      return new OverlayControlsBinding(rootLayout,
                                          button1, button2, button3, button4, imageButton, button,
                                          guideline, imageView, constraintLayout,
                                          rootLayout, linearLayout, relativeLayout,
                                          linearLayout1, linearLayout2, textView, textView1, textView2,
                                          textView3);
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
    // id holds the failed lookup. For example, if overlay_guideline is missing, the message ends
    // with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
