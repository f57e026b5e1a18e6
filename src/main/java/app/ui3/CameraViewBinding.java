/*
 * Builds a typed holder for the camera screen layout, exposing its views as fields so callers skip
 * repeated id lookups. inflate() creates the view tree, can add it to a parent, and then passes it
 * to bind(). bind() does all the lookups in a fixed order. Lookups whose result is null-checked
 * are required, and the first one that fails ends binding with a NullPointerException that names
 * its resource id. The other lookups are optional, and their fields can stay null. The finished
 * object is immutable and holds only references into the tree it was given.
 */
package app.ui3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ee.almemex.ui.view.CaptureModeToggle;
import ee.almemex.ui.view.PanoGuideSlider;
import ee.almemex.ui.view.ScalingImageView;
import ee.almemex.ui.view.Spinner2;
import ee.almemex.ui.view.TorchToggleButton;
import ee.almemex.ui.view.VerticalAngleViewWithText;

import app.res.IdRes;
import app.res.LayoutRes;
import androidx.viewbinding.ViewBindings;

/** View binding for the camera view layout. */
public final class CameraViewBinding {
  /** Root view of the inflated layout. */
  private final RelativeLayout root;

  /** Optional; may be null. */
  public final ImageButton imageButton1;

  /**
   * Required: bind() fails unless camera_image_button_2 is found, so this is never null on a
   * returned binding.
   */
  public final ImageButton imageButton2;

  /** Optional; may be null. */
  public final ImageButton imageButton3;

  /** Optional; may be null. */
  public final Button button1;

  /** Optional; may be null. */
  public final Button button2;

  /**
   * Required lookup of camera_torch_toggle; non-null after a successful bind().
   */
  public final TorchToggleButton torchToggle;

  /**
   * Required lookup of camera_angle_view; non-null after a successful bind().
   */
  public final VerticalAngleViewWithText angleView;

  /**
   * Required lookup of camera_ev_selection; non-null after a successful bind().
   */
  public final Spinner2 evSelection;

  /**
   * Required lookup of camera_pano_slider; non-null after a successful bind().
   */
  public final PanoGuideSlider panoSlider;

  /** Optional; may be null. */
  public final ScalingImageView scalingImage;

  /** Optional; may be null. */
  public final CaptureModeToggle captureModeToggle;

  /** Optional; may be null. */
  public final RelativeLayout relativeLayout1;

  /**
   * Holds the view found under camera_linear_layout, which is required, so it is non-null. The
   * camera_linear_layout_1 lookup is a different, optional view.
   */
  public final LinearLayout linearLayout1;

  /** Optional; may be null. */
  public final RelativeLayout relativeLayout2;

  /** Optional; may be null. */
  public final RelativeLayout relativeLayout3;

  /**
   * Required lookup of camera_relative_layout_4; non-null after a successful bind().
   */
  public final RelativeLayout relativeLayout4;

  /**
   * Required lookup of camera_text_view, the last check bind() makes before building the object.
   */
  public final TextView textView;

  /**
   * Receives every view bind() looked up, in lookup order, with the root passed twice: as root and
   * as rootLayout. Only the parameters that have a matching field are kept, so the frame layouts
   * and camera_relative_layout are checked for presence but cannot be reached through this object.
   */
  private CameraViewBinding(
      RelativeLayout root,
      ImageButton imageButton1,
      ImageButton imageButton2,
      ImageButton imageButton3,
      Button button1,
      Button button2,
      TorchToggleButton torchToggle,
      VerticalAngleViewWithText angleView,
      Spinner2 evSelection,
      PanoGuideSlider panoSlider,
      ScalingImageView scalingImage,
      CaptureModeToggle captureModeToggle,
      RelativeLayout relativeLayout1,
      FrameLayout frameLayout,
      RelativeLayout relativeLayout,
      RelativeLayout rootLayout,
      LinearLayout linearLayout,
      FrameLayout frameLayout1,
      RelativeLayout relativeLayout2,
      RelativeLayout relativeLayout3,
      LinearLayout linearLayout1,
      RelativeLayout relativeLayout4,
      TextView textView) {
    // The root is the same object as bind()'s rootView, cast to RelativeLayout.
    this.root = root;
    this.imageButton1 = imageButton1;
    this.imageButton2 = imageButton2;
    this.imageButton3 = imageButton3;
    this.button1 = button1;
    this.button2 = button2;
    this.torchToggle = torchToggle;
    this.angleView = angleView;
    this.evSelection = evSelection;
    this.panoSlider = panoSlider;
    this.scalingImage = scalingImage;
    this.captureModeToggle = captureModeToggle;
    this.relativeLayout1 = relativeLayout1;
    // The field linearLayout1 takes the parameter linearLayout (id camera_linear_layout), not the
    // parameter linearLayout1.
    this.linearLayout1 = linearLayout;
    this.relativeLayout2 = relativeLayout2;
    this.relativeLayout3 = relativeLayout3;
    this.relativeLayout4 = relativeLayout4;
    this.textView = textView;
  }

  /**
   * Returns the root view of the layout.
   */
  public RelativeLayout getRoot() {
    // Returns the view passed to bind(), or the view created by inflate(), so callers can add it
    // to a window or container.
    return root;
  }

  /**
   * Inflates the layout, optionally attaches it to the parent, and binds it.
   */
  public static CameraViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent supply layout params without adding the
    // view. The optional add below then decides attachment, and bind() always receives the
    // layout's own root rather than the parent.
    View root = inflater.inflate(LayoutRes.camera_view, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, this throws after the view may already have been added to the
    // parent.
    return bind(root);
  }

  /**
   * Binds an inflated layout; throws NullPointerException when a required view is missing.
   * Optional views are looked up without a check and may be null.
   */
  public static CameraViewBinding bind(View rootView) {
    // Holds the id of the most recent required lookup. When a null check fails, nothing reassigns
    // it, so the error message names the view that was missing. Optional lookups do not touch it.
    int id;
    // Optional lookup: no null check, and id is left unchanged, so its absence can never cause an
    // error.
    ImageButton imageButton1 =
        ViewBindings.findChildViewById(rootView, IdRes.camera_image_button_1);
    id = IdRes.camera_image_button_2;
    ImageButton imageButton2 = ViewBindings.findChildViewById(rootView, id);
    // Each required view opens one more nesting level. Falling out of any level skips the
    // constructor and reaches the throw at the end.
    if (imageButton2 != null) {
      ImageButton imageButton3 =
          ViewBindings.findChildViewById(rootView, IdRes.camera_image_button_3);
      Button button1 = ViewBindings.findChildViewById(rootView, IdRes.camera_button_1);
      Button button2 = ViewBindings.findChildViewById(rootView, IdRes.camera_button_2);
      id = IdRes.camera_torch_toggle;
      TorchToggleButton torchToggle = ViewBindings.findChildViewById(rootView, id);
      if (torchToggle != null) {
        id = IdRes.camera_angle_view;
        VerticalAngleViewWithText angleView = ViewBindings.findChildViewById(rootView, id);
        if (angleView != null) {
          id = IdRes.camera_ev_selection;
          Spinner2 evSelection = ViewBindings.findChildViewById(rootView, id);
          if (evSelection != null) {
            id = IdRes.camera_pano_slider;
            PanoGuideSlider panoSlider = ViewBindings.findChildViewById(rootView, id);
            if (panoSlider != null) {
              ScalingImageView scalingImage =
                  ViewBindings.findChildViewById(rootView, IdRes.camera_scaling_image);
              CaptureModeToggle captureModeToggle =
                  ViewBindings.findChildViewById(rootView, IdRes.camera_capture_mode_toggle);
              RelativeLayout relativeLayout1 =
                  ViewBindings.findChildViewById(rootView, IdRes.camera_relative_layout_1);
              id = IdRes.camera_frame_layout;
              FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
              if (frameLayout != null) {
                id = IdRes.camera_relative_layout;
                RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
                if (relativeLayout != null) {
                  // This cast runs only after camera_relative_layout is found. If the layout's
                  // root is not a RelativeLayout, a ClassCastException is thrown here, before the
                  // later lookups run.
                  RelativeLayout rootLayout = (RelativeLayout) rootView;
                  id = IdRes.camera_linear_layout;
                  LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
                  if (linearLayout != null) {
                    id = IdRes.camera_frame_layout_1;
                    FrameLayout frameLayout1 = ViewBindings.findChildViewById(rootView, id);
                    if (frameLayout1 != null) {
                      RelativeLayout relativeLayout2 =
                          ViewBindings.findChildViewById(rootView, IdRes.camera_relative_layout_2);
                      RelativeLayout relativeLayout3 =
                          ViewBindings.findChildViewById(rootView, IdRes.camera_relative_layout_3);
                      LinearLayout linearLayout1 =
                          ViewBindings.findChildViewById(rootView, IdRes.camera_linear_layout_1);
                      id = IdRes.camera_relative_layout_4;
                      RelativeLayout relativeLayout4 = ViewBindings.findChildViewById(rootView, id);
                      if (relativeLayout4 != null) {
                        id = IdRes.camera_text_view;
                        TextView textView = ViewBindings.findChildViewById(rootView, id);
                        if (textView != null) {
                          // Reached only when all eleven null checks pass. The ten optional
                          // lookups are passed through as found, null or not.
                          return new CameraViewBinding(rootLayout,
                              imageButton1, imageButton2, imageButton3, button1,
                              button2, torchToggle, angleView, evSelection,
                              panoSlider, scalingImage, captureModeToggle,
                              relativeLayout1, frameLayout, relativeLayout, rootLayout,
                              linearLayout, frameLayout1, relativeLayout2,
                              relativeLayout3, linearLayout1, relativeLayout4, textView);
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
    // Example: if camera_torch_toggle is absent, id still holds that value, and the message ends
    // with its full resource name. The exception is a NullPointerException, not a resource error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
