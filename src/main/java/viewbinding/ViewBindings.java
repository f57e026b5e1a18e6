package viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lookup used by the generated view bindings (app.ui3, ui.containers).
 */
public class ViewBindings {

    /**
     * Finds a view with the id among the root's children and their descendants, not the root
     * itself; null when the root has no children or none has the id.
     */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
