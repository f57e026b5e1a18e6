package viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lookup used by the generated-style bindings (ui.containers, app.ui3): a view with the id among
 * the root's descendants, or null.
 */
public class ViewBindings {
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }
}
